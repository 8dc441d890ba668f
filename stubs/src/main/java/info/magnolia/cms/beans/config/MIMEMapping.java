/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.beans.config;

import org.apache.commons.lang3.StringUtils;

/**
 * MIME type helpers.
 */
public final class MIMEMapping {

    private MIMEMapping() {
    }

    /**
     * The charset of a content type ("text/html; charset=ISO-8859-1"), else UTF-8.
     */
    public static String getContentEncodingOrDefault(String contentType) {
        String charset = StringUtils.substringAfter(StringUtils.defaultString(contentType).toLowerCase(), "charset=");
        return StringUtils.isBlank(charset) ? "UTF-8" : StringUtils.strip(charset.split(";")[0].trim(), "\"");
    }
}
