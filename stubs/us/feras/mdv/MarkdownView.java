// Stand-in for MarkdownView (us.feras.mdv): a WebView that turns markdown (headings, lists,
// paragraphs, bold, italics, code, links) into HTML styled by the given css file.
package us.feras.mdv;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadMarkdown(String markdownText, String cssFileUrl) {
        String html = "<html><head><link rel='stylesheet' type='text/css' href='" + cssFileUrl + "' /></head><body>"
                + toHtml(markdownText) + "</body></html>";
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /**
     * This stub converts only a subset of markdown: blockquotes, indented code blocks and images
     * are not recognized, and nested list items are flattened into one list, whereas the library
     * runs the text through a full markdown processor.
     */
    static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        String list = null;
        for (String line : markdown.replace("\r", "").split("\n")) {
            String trimmed = line.trim();
            String item = null;
            String itemList = null;
            boolean rule = trimmed.matches("([-*_]\\s*){3,}");
            if (!rule && trimmed.matches("[-*+]\\s+.*")) {
                item = trimmed.substring(1).trim();
                itemList = "ul";
            } else if (trimmed.matches("\\d+[.)]\\s+.*")) {
                item = trimmed.replaceFirst("^\\d+[.)]\\s+", "");
                itemList = "ol";
            }
            boolean heading = trimmed.matches("#{1,6}\\s+.*");
            if (item != null || rule || heading || trimmed.isEmpty()) {
                flush(html, paragraph);
            }
            if (list != null && (item == null || !itemList.equals(list))) {
                html.append("</").append(list).append(">\n");
                list = null;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (item != null) {
                if (list == null) {
                    list = itemList;
                    html.append('<').append(list).append(">\n");
                }
                html.append("<li>").append(inline(item)).append("</li>\n");
            } else if (heading) {
                int level = trimmed.replaceFirst("^(#+).*", "$1").length();
                html.append("<h").append(level).append('>')
                        .append(inline(trimmed.substring(level).replaceAll("#+$", "").trim()))
                        .append("</h").append(level).append(">\n");
            } else if (rule) {
                html.append("<hr/>\n");
            } else {
                paragraph.append(paragraph.length() > 0 ? "\n" : "").append(trimmed);
            }
        }
        flush(html, paragraph);
        if (list != null) {
            html.append("</").append(list).append(">\n");
        }
        return html.toString();
    }

    private static void flush(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            html.append("<p>").append(inline(paragraph.toString())).append("</p>\n");
            paragraph.setLength(0);
        }
    }

    private static String inline(String text) {
        return TextUtils.htmlEncode(text)
                .replaceAll("`([^`]+)`", "<code>$1</code>")
                .replaceAll("\\*\\*(.+?)\\*\\*|__(.+?)__", "<strong>$1$2</strong>")
                .replaceAll("(?<![\\w*])\\*(?!\\s)(.+?)\\*(?![\\w*])|(?<!\\w)_(?!\\s)(.+?)_(?!\\w)", "<em>$1$2</em>")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>");
    }
}
