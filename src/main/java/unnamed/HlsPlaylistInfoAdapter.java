/*
 * Copies the variant-stream attributes of a PlaylistInfo (bandwidth, program id, codecs, source
 * line, audio and subtitle group names, resolution) into immutable fields at construction. It
 * pairs them with a separately supplied URI and exposes them through IHlsPlaylistInfo.
 */
package unnamed;

import com.briridor.virtuososdk.hlsm3u8.impl.PlaylistInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;

import java.net.URI;

public final class HlsPlaylistInfoAdapter implements IHlsPlaylistInfo
{
	private final URI uri;

	private final int bandWidth;
	private final int programId;
	private final String codecs;
	private final String line;
	private final String audioGroup;
	private final String subtitleGroup;
	private final String resolution;

	/**
	 * Each attribute is read from info exactly once, so info must be non-null. Reassigning its
	 * values later is not reflected here, and the uri comes from the caller rather than from info.
	 */
	public HlsPlaylistInfoAdapter( URI uri, PlaylistInfo info )
	{
		this.uri = uri;

		bandWidth = info.getBandWitdh();
		programId = info.getProgramId();
		codecs = info.getCodecs();
		line = info.getLine();
		audioGroup = info.getAudio();
		subtitleGroup = info.getSubtitles();
		resolution = info.getResolution();
	}

	@Override
	public int getProgramId()
	{
		return programId;
	}

	@Override
	public int getBandWidth()
	{
		return bandWidth;
	}

	@Override
	public String getCodecs()
	{
		return codecs;
	}

	@Override
	public URI getURI()
	{
		return uri;
	}

	@Override
	public String getLine()
	{
		return line;
	}

	@Override
	public String getSubtitleGroup()
	{
		return subtitleGroup;
	}

	@Override
	public String getAudioGroup()
	{
		return audioGroup;
	}

	@Override
	public String getResolution()
	{
		return resolution;
	}
}
