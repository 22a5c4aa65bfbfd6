/*
 * Writes the revision map lines that a FetchCounter holds for a revision range to a file in the
 * repository directory.
 */
package norterex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;

public interface RevisionPersister {

    /**
     * Appends the revision map lines for (from, to] to svn/revisions in the .git directory.
     */
    RevisionPersister DEFAULT = new RevisionPersister() {
        @SneakyThrows
        public void persist(Repository repository, long from, long to, FetchCounter counter) {
            String lines = counter.take(from, to);
            // When there is nothing to write, neither the file nor its svn directory is created.
            if (lines.length() == 0) {
                return;
            }
            File file = new File(repository.getDirectory(), "svn/revisions");
            file.getParentFile().mkdirs();
            // Append mode keeps the lines of earlier ranges; the new lines are written as UTF-8.
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(lines.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }
    };

    void persist(Repository repository, long from, long to, FetchCounter counter);
}
