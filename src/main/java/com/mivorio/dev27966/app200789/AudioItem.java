package com.mivorio.dev27966.app200789;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (an asset file name, a local path or a web address), title,
 * description, the tags found for it and its kind.
 */
public class AudioItem implements Parcelable {

	/** What the uri names; see Playlist for the track-type strings. */
	public enum Kind {
		ASSET, FILE, STREAM, HTML;

		public boolean isHtml() {
			return this == HTML;
		}

		/** The kind for a track-type string ("asset", "file", "stream", "html"), else from the uri. */
		public static Kind fromTrackType(String trackType, String uri) {
			if (trackType != null) {
				for (Kind kind : values()) {
					if (kind.name().equalsIgnoreCase(trackType.trim())) {
						return kind;
					}
				}
			}
			if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
				return STREAM;
			}
			if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
				return FILE;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final Kind kind;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String uri, String title, String description, Kind kind) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.kind = kind != null ? kind : Kind.ASSET;
	}

	/** A placeholder that is the same track as no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	/** A web address (a stream or a page), which the cache can download. */
	public boolean isDownloadable() {
		return kind == Kind.STREAM || kind == Kind.HTML;
	}

	public boolean hasWebLink() {
		return isDownloadable();
	}

	/** The same track: the same uri, title and kind. */
	public boolean sameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && kind == other.kind
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.sameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(kind.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Kind.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
