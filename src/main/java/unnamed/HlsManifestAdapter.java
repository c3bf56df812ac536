/*
 * Wraps a parsed Playlist with its source URL, an int sequence, a label string and an arbitrary
 * payload object behind the IHlsManifest interface. All fields are fixed at construction. The
 * element, raw-text and target-duration getters fall back to an empty list, an empty string and
 * zero when no playlist was supplied.
 */
package unnamed;

import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class HlsManifestAdapter implements IHlsManifest
{
	final Playlist playlist;
	public final URL url;
	final String label;
	final int sequence;
	final Object payload;

	public HlsManifestAdapter( Playlist playlist, URL url, int sequence, String label, Object payload )
	{
		this.playlist = playlist;
		this.url = url;
		this.label = label;
		this.sequence = sequence;
		this.payload = payload;
	}

	public List<Element> getElements()
	{
		// Each call with a null playlist builds a new empty ArrayList, so a caller that adds to
		// the result changes nothing shared.
		if( playlist == null )  return new ArrayList<>();
		else                    return playlist.getElements();
	}

	public String getRawManifest()
	{
		if( playlist != null )
			return playlist.getRawManifest();
		else
			return "";
	}

	public int getTargetDuration()
	{
		if( playlist == null )
			return 0;
		else
			return playlist.getTargetDuration();
	}

	public URL getUrl()
	{
		return url;
	}

	public String getVersion()
	{
		return playlist.getVersion();
	}

	public String getPlaylistType()
	{
		return playlist.getType();
	}

	public int getType()
	{
		return sequence;
	}

	public String getSequence()
	{
		return label;
	}

	public String getLabel()
	{
		return label;
	}

	public Object getPayload()
	{
		return payload;
	}
}
