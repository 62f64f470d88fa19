package kd.bos.url;

/** Stand-in: the platform's URLs; an attachment's preview page is on the platform's own site (a relative URL). */
public class UrlService {
    public static String getAttachmentPreviewUrl(String url) {
        return "/attachment/preview.do?path=/" + url;
    }
}
