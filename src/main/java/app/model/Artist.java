/*
 * A catalogue artist that carries only the id, name and picture of ItemModel.
 */
package app.model;

import org.json.JSONObject;

public class Artist extends ItemModel {
    public Artist(JSONObject json) {
        super(json);
    }
}
