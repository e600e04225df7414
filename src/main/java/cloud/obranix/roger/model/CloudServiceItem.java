/*
 * Lets any cloud upload result become a PrintableJob built with caller-supplied user parameters.
 */
package cloud.obranix.roger.model;

import java.util.Map;

public interface CloudServiceItem {
    public PrintableJob toPrintableJob(Map<String, String> userParams);
}
