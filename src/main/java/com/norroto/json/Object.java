/*
 * Represents one media item of a publication, read from the "medias" array of the publication
 * JSON. init builds the whole list, turning each numeric type id into an ObjectType. calculateUrl
 * joins the item's url with a Page's download unit and the publication's current profile to form
 * an address on the local HTTP server.
 */
package com.norroto.json;

import com.norroto.server.HttpServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Object implements Serializable {
    private String title;
    private String url;
    private int page;
    private ObjectType type;
    private boolean publicationHasPages;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Returns an empty list when there is no "medias" key. Otherwise each entry needs "type.id",
     * "title", "page" and "url". A missing key throws JSONException, and the partial list is lost.
     */
    public static List<Object> init(JSONObject obj) throws JSONException {
        List<Object> objects = new ArrayList<Object>();
        if(obj.has("medias")) {
            JSONArray medias = obj.getJSONArray("medias");
            for (int j = 0; j < medias.length(); j++) {
                Object objectModel = new Object();
                JSONObject o = medias.getJSONObject(j);
                JSONObject typeObj = o.getJSONObject("type");
                int id = typeObj.getInt("id");
                objectModel.setTitle(o.getString("title"));
                // hasPages is read from the publication object, not from the media entry, and
                // counts as true when absent.
                if(!obj.has("hasPages")){
                    objectModel.setPublicationHasPages(true);
                } else {
                    objectModel.setPublicationHasPages(obj.getBoolean("hasPages"));
                }
                objectModel.setType(ObjectType.fromValue(id));
                objectModel.setPage(o.getInt("page"));
                objectModel.setUrl(o.getString("url"));
                objects.add(objectModel);
            }
        }

        return objects;
    }

    public ObjectType getType() {
        return type;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

    public boolean publicationHasPages() {
        return publicationHasPages;
    }

    public void setPublicationHasPages(boolean publicationHasPages) {
        this.publicationHasPages = publicationHasPages;
    }


    public String calculateUrl(Page page) {
        return "http://127.0.0.1:" + HttpServer.getPort() + "/file/" + page.getDownloadUnit() + "/index_" + page.getPublication().getProfile() + ".html" + this.getUrl();
    }
}
