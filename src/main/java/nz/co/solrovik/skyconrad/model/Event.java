/*
 * Represents one scheduled programme on a channel, with start and end times in seconds. It can
 * pass between Android components as a Parcelable or be stored through Java serialization. The
 * parcel writer and the Parcel constructor must keep the same field order, since values are read
 * back by position. createGenreString builds a display string from a stored genre list.
 */
package nz.co.solrovik.skyconrad.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;

import java.io.Serializable;

import nz.co.solrovik.vod.data.model.StringWrapper;

public class Event implements Parcelable, Serializable {
	private static final long serialVersionUID = 4823321304446809901L;

	public String id;
    public String channel;
	public String title;
	public String synopsis;
	public String genre;
	public String rating;
	public String seriesId;
    public int start;
    public int end;

    public static Event createEvent(String id, String channel, String title, String synopsis, String genre,
                                    String rating, int start, int end, String seriesId) {
        return new Event(id, channel, title, synopsis, genre, rating, start, end, seriesId);
    }

    /**
     * Null genre or rating become empty strings, so readers of these two fields see no null; the
     * other string fields are kept exactly as given.
     */
    public Event(String id, String channel, String title, String synopsis, String genre,
                 String rating, int start, int end, String seriesId) {
        this.id = id;
        this.channel = channel;
		this.title = title;
		this.synopsis = synopsis;
        this.genre = (genre == null) ? "" : genre;
        this.rating = (rating == null) ? "" : rating;
        this.start = start;
        this.end = end;
        this.seriesId = seriesId;
	}

    public static String createGenreString(RealmList<StringWrapper> genres) {
        StringBuilder result = new StringBuilder();

        for (StringWrapper wrapper : genres) {
            // The element at the last index is written without a separator: ["Drama", "Comedy"]
            // gives "Drama, Comedy", and an empty list gives an empty string.
            if (genres.indexOf(wrapper) == genres.size() - 1) {
                result.append(wrapper.getName());
            } else {
                result.append(wrapper.getName()).append(", ");
            }
        }

        return result.toString();
    }

    // MARK: - Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.channel);
        dest.writeString(this.title);
        dest.writeString(this.synopsis);
        // Null genre and rating are written as empty strings, matching the constructor's rule.
        dest.writeString(this.genre == null ? "" : this.genre);
        dest.writeString(this.rating == null ? "" : this.rating);
        dest.writeString(this.seriesId);
        dest.writeInt(this.start);
        dest.writeInt(this.end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes, seven strings then start and end;
     * reordering either side shifts every later field.
     */
    protected Event(Parcel in) {
        this.id = in.readString();
        this.channel = in.readString();
        this.title = in.readString();
        this.synopsis = in.readString();
        this.genre = in.readString();
        this.rating = in.readString();
        this.seriesId = in.readString();
        this.start = in.readInt();
        this.end = in.readInt();
    }
}
