/*
 * Holds one navigation entry, either built directly with a view type or derived from a server node
 * by fromDataObject. fromDataObject copies the title, URL and source type, and collects access
 * groups and the set settings from the node's children. Equality and hashing use only title, view
 * type, URL, level and source type.
 */
package elnevo.interred.de.apppublishing.adapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import appublishingnewsv2.interred.de.datalibrary.data.DataObjectContentRefactored;
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectMetaRefactored;
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored;

/**
 * One entry of the drawer or the tabbar. viewType 0 is a content item; 11/33 open and close an
 * untitled group; 12-14 and 19 are the app's own entries (region picker, settings, logout, paywall).
 */
public class MainNavigationItem implements Serializable {

    private final String headerText;
    private final int viewType;
    private String url;
    private final int level;
    private String sourceType;
    private String template = "";
    private String set = "";
    private boolean ressortFilterActivated = false;
    private ArrayList<String> accessGroups = new ArrayList<>();

    public MainNavigationItem(String headerText, int viewType, String url, int level, String sourceType) {
        this.headerText = headerText;
        this.viewType = viewType;
        this.url = url;
        this.level = level;
        this.sourceType = sourceType;
    }

    /** The item of a navigation node: title, URL and source type, plus its template, set, filter and access groups. */
    public static MainNavigationItem fromDataObject(DataObjectRefactored node) {
        DataObjectMetaRefactored meta = node.getMeta();
        DataObjectContentRefactored content = node.getContent();
        // Tries the meta title first, then the content title, then "". A node with meta title
        // "Sport" and content title "Sport heute" is titled "Sport".
        String title = meta != null && meta.getTitle() != null ? meta.getTitle() : content != null && content.getTitle() != null ? content.getTitle() : "";
        // Server items always get view type 0 and level 0. Without content the URL is "", and
        // without meta the source type is null.
        MainNavigationItem item = new MainNavigationItem(title, 0, content != null ? content.getUrl() : "", 0, meta != null ? meta.getSource_type() : null);
        if (meta != null && meta.getLayout() != null) {
            item.template = meta.getLayout();
        }
        if (node.getChildren() != null) {
            // An access group child needs both meta and content and adds its content URL. A set
            // child needs only meta; if there are several, the last one's layout and active flag
            // win.
            for (DataObjectRefactored child : node.getChildren()) {
                if (child.getMeta() != null && child.getContent() != null && "access_group".equals(child.getMeta().getType())) {
                    item.accessGroups.add(child.getContent().getUrl());
                } else if (child.getMeta() != null && "set".equals(child.getMeta().getType())) {
                    item.set = child.getMeta().getLayout();
                    item.ressortFilterActivated = child.getMeta().isActive();
                }
            }
        }
        return item;
    }

    public String getHeaderText() {
        return headerText;
    }

    public int getViewType() {
        return viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTemplate() {
        return template;
    }

    public String getSet() {
        return set;
    }

    public boolean getRessortFilterActivated() {
        return ressortFilterActivated;
    }

    /**
     * Returns the list itself, not a copy, so changes by the caller change the item.
     */
    public ArrayList<String> getAccessGroups() {
        return accessGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MainNavigationItem)) {
            return false;
        }
        MainNavigationItem other = (MainNavigationItem) o;
        // template, set, the filter flag and access groups are left out, so items differing only
        // there are equal.
        return viewType == other.viewType && level == other.level && Objects.equals(headerText, other.headerText)
                && Objects.equals(url, other.url) && Objects.equals(sourceType, other.sourceType);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, keeping equal items on equal hashes. Since url
        // and sourceType can be set later, changing them alters the hash of an item already held
        // in a hash-based collection.
        return Objects.hash(headerText, viewType, url, level, sourceType);
    }
}
