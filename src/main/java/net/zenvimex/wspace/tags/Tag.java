/*
 * Holds one tag, filled either from a database row or from a server JSON object. The cursor
 * constructor reads columns 0 to 3 as id, title, titleen and icon. The JSON constructor also keeps
 * the source object, sets updateDate and stores the icon as JSON text.
 */
package net.zenvimex.wspace.tags;

import android.database.Cursor;

import net.zenvimex.wspace.helpers.AppEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends AppEntity {

        public String id;
        public String title;
        public String titleen;
        public String icon;

        public String updateDate;
        JSONObject _tag;

        Tag(Cursor c) {
            this.id = c.getString(0);
            this.title = c.getString(1);
            this.titleen = c.getString(2);
            this.icon = c.getString(3);
        }

        Tag(String tag) throws JSONException{
            this(new JSONObject(tag));
        }

        Tag(JSONObject tag) {
            this._tag = tag;
            this.title = tag.optString("title");
            this.titleen = tag.optString("titleen","");
            this.id = tag.optString("_id");

            updateDate = _extractDate(tag.optString("updatedAt").toString());
            // A missing or non-object icon becomes an empty string, which the list binders treat
            // as having no image.
            JSONObject iconOb =  tag.optJSONObject("icon");
            if (iconOb != null ) {
                this.icon = iconOb.toString();
            } else {
                this.icon = "";
            }
        }

        @Override
        public String toString() {
            // Tags parsed from JSON print as their full source JSON; tags built from a cursor
            // print only their title.
            return _tag != null ? _tag.toString() : title;
        }

        String getTitle() { return title; }
        String getTitleen() { return titleen; }
        String getId() { return id; }
    }
