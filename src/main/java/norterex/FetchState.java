/*
 * Pairs the fetch parameters with a layout filter; createDefault uses fresh parameters and the
 * filter whose single path is the URL itself.
 */
package norterex;

public class FetchState {

    private final FetchParams params;
    private final LayoutFilter layoutFilter;

    public FetchState(FetchParams params, LayoutFilter layoutFilter) {
        this.params = params;
        this.layoutFilter = layoutFilter;
    }

    public static FetchState createDefault() {
        return new FetchState(new FetchParams(), LayoutFilter.DEFAULT);
    }

    public FetchParams getParams() {
        return params;
    }

    public LayoutFilter getLayoutFilter() {
        return layoutFilter;
    }
}
