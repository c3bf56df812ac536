package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import unnamed.HlsManifestAdapter;
import unnamed.HlsPlaylistInfoAdapter;

/**
 * Used to parse playlist from http live stream files.
 * <P>
 * Any content with a server-side HLS url is eligible to be used with this parser as it allows for 
 * some parsing and processing of the playlist and variant lists that are contained in the HLS m3u8 file. Note
 * that if you try to parse something that is not a Http Live Streaming url the {@link com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser.M3u8ParserObserver}
 * is called with an error code that indicates the content was not parsed correctly. If no observer was passed
 * a {@link NullPointerException} will be thrown when you try to call parseTask. If no url to
 * parse was passed a {@link NullPointerException} will be thrown, unless the parsing info is a
 * non-subtitles {@link HlsMediaInfo}.
 * @hide 
 */
public final class HLSManifestParser {

	/**
	 * Holds the enclosing instance that the non-static HlsParseTask needs to be created. It
	 * carries no state of its own.
	 */
	private final static HLSManifestParser instance = new HLSManifestParser(); //singleton
	
	/**
	 * the constructor is private because we are a singleton
	 * the instance of this class is used only as a means to call the 
	 * internal classes. The class itself is empty
	 */
	private HLSManifestParser() {
		
	}
	
	/**
	 * Method begins the parse process
	 * @param url the url of the playlist to be parsed
	 * @param observer the handler of results for the parser and the entry point for the retrieved playlist data
	 * @param manifestKind the type of playlist
	 * @param manifestSource passed on with the parsed manifest
	 * @param parsingInfo optional info passed on with the parsed manifest; a non-subtitles {@link HlsMediaInfo} allows a null url. May be null
	 * @throws NullPointerException if the observer is null, or the url is null while parsingInfo is null or a subtitles {@link HlsMediaInfo}
	 */
	public static void parseTask(URL url, HlsManifestParser.M3u8ParserObserver observer, int manifestKind, String manifestSource, Object parsingInfo){
		// The url check below matches the one in handleResult. A null url is accepted only when
		// parsingInfo is an HlsMediaInfo that is not subtitles, and handleResult then builds an
		// adapter without a playlist.
		if (observer == null)
			throw new NullPointerException("observer");
		
		// manifest type 4 is subtitles
		if ((url == null) && (parsingInfo == null ||
					(parsingInfo instanceof HlsMediaInfo && ((HlsMediaInfo)parsingInfo).getManifestType() == 4)
				))
			throw new NullPointerException("url");
		
		//create the task with this observer
		HLSManifestParser parser = HLSManifestParser.instance;
		// A new task is made for each call, because an AsyncTask runs only once. execute must be
		// called on the main thread, and the results are reported there from onPostExecute.
		HlsParseTask task = parser.new HlsParseTask(observer,manifestKind,manifestSource,parsingInfo);
		task.execute(url);
	}
	
	/*
	 * helper method resolves a relative URI from an absolute URI base if necessary.
	 */
	private static URI resolveUri(URI uri, String base) throws URISyntaxException {
		URI absolute = uri;
		// Absolute, null or empty URIs are returned unchanged. base is read only for relative ones
		// and must then be non-null.
		if(uri != null && (!TextUtils.isEmpty(uri.toString()) && !uri.isAbsolute())) {
			String uriString = uri.toString();
			String baseUri = base;
			// A slash is added only when neither side has one. With base "s/p", both "v.m3u8" and
			// "/v.m3u8" give "s/p/v.m3u8".
			if(!uriString.startsWith("/") && !base.endsWith("/")) {
				baseUri += "/";
			}
			absolute = new URI(baseUri + uriString);
		}
		return absolute;
	}
	
	/*
	 * Downloads and parses the playlist in the background and reports the result to the observer.
	 */
	class HlsParseTask extends AsyncTask<URL, Void, Playlist> {
		
		/**
		 * 0 means no error. doInBackground sets 2 for I/O and 3 for a malformed playlist, and
		 * handleResult then reports that code instead of any result.
		 */
		private int errorType = 0;
		private String errorMessage;
		private HlsManifestParser.M3u8ParserObserver observer;
		/**
		 * Set in doInBackground and possibly replaced by resolveRedirect, so handleResult works
		 * with the url that was actually fetched.
		 */
		private URL url = null;
		private String manifestSource;
		private int manifestKind;
		private Object parsingInfo;
		
		/**
		 * Constructor stores the observer
		 * @param observer observer to be notified of completion
		 */
		HlsParseTask(HlsManifestParser.M3u8ParserObserver observer, int manifestKind, String manifestSource, Object parsingInfo) {
			this.observer = observer;
			this.manifestSource = manifestSource;
			this.manifestKind = manifestKind;
			this.parsingInfo = parsingInfo;
		}

		@Override
		protected void onCancelled(Playlist playlist) {
			handleCancelled(playlist);
		}

		@Override
		protected void onPostExecute(Playlist playlist) {
			handleResult(playlist);
		}
		
		/**
		 * Reports a cancelled parse to the observer.
		 * @param playlist the playlist of the cancelled parse
		 */
		protected void handleCancelled(Playlist playlist){
			// Cancellation always reports code 1, whatever playlist was produced.
			if (observer != null)
				observer.onError(1,"parse was cancelled");
		}
		
		/**
		 * Reports the result of the parse to the observer.
		 * @param playlist the parsed playlist, or null if none was retrieved
		 */
		protected void handleResult(Playlist playlist){
			//no one to notify
			if (observer == null)
				return;
			if (errorType != 0)
				observer.onError(errorType, errorMessage);
			else {
				//Check for a master playlist - if so then need to retrieve sub playlists, else simply continue
				if((playlist != null)){
					List<Element> elements = playlist.getElements();
	    	    	// Counts entries that point to other playlists. Any such entry makes this a
	    	    	// master playlist.
	    	    	int audioList = 0;
	    	    	for(Element element : elements) {
	    	    		boolean isAudio = element.isPlayList();
	    	    		if(isAudio) {
	    	    			audioList++;    
	    	    		}
	    	    	}
					if(elements != null && !elements.isEmpty() && audioList > 0) {
						// if there is a master playlist then get the playlists and media list.
						List<IHlsPlaylistInfo> playlistInfoList = new ArrayList<IHlsPlaylistInfo>();
						List<IHlsMediaInfo> mediaInfoList = new ArrayList<IHlsMediaInfo>();
						
						//list for api consumers
						String baseUrlString = url.toString();
						// Directory of the manifest without the trailing slash, e.g.
						// "s/p/master.m3u8" gives "s/p". url is non-null here because a playlist
						// is only parsed when a url was given.
						String baseUrl = baseUrlString.substring(0,baseUrlString.lastIndexOf("/"));
						for(Element element : playlist.getElements()) {
							if(element.isPlayList()) {
								try {
									URI uri = resolveUri(element.getURI(),baseUrl);
									playlistInfoList.add(new HlsPlaylistInfoAdapter(uri, element.getPlayListInfo()));
								} catch (URISyntaxException e) {
									// The first bad URI ends the whole report with code 5, and the
									// lists built so far are not delivered.
									observer.onError(5, "invalid playlist uri");
									return ;
								}
							}
							if(element.isMedia()) {
								try {
									URI uri = resolveUri(element.getURI(),baseUrl);
									mediaInfoList.add(new HlsMediaInfo(uri, element.getMediaInfo()));
								} catch (URISyntaxException e) {
									observer.onError(5, "invalid media info uri");
									return ;
								}
							}
						}
						// The zero-length arrays only give toArray its element type; toArray
						// allocates arrays of the right size.
						IHlsPlaylistInfo[] playlistArray = new IHlsPlaylistInfo[0];
						IHlsMediaInfo[] mediaArray = new IHlsMediaInfo[0];
						observer.onPlaylistParseComplete(mediaInfoList.toArray(mediaArray), playlistInfoList.toArray(playlistArray), playlist);
					} else  if(elements != null && !elements.isEmpty()) {
						//Media Playlist
						HlsManifestAdapter manifest = new HlsManifestAdapter(playlist, url, manifestKind, manifestSource, parsingInfo);
						observer.onManifestParseComplete(manifest);
					} else {
						observer.onError(4, "no content");
					}
				} else {
					// if the parsing info is used to create an adapter anyway then we dont what to throw any errors
					if (url != null || (parsingInfo == null ||
						!(parsingInfo instanceof HlsMediaInfo) ||
						((HlsMediaInfo)parsingInfo).getManifestType() == 4)) {
						// Code 6 when there was a url but no playlist, or no url and no usable
						// non-subtitles HlsMediaInfo.
						observer.onError(6, "no playlist retrieved from url " + url);
					} else {
						// A null url with a non-subtitles HlsMediaInfo is expected. The adapter is
						// built from parsingInfo with a null playlist.
						HlsManifestAdapter manifest = new HlsManifestAdapter(playlist, url, manifestKind, manifestSource, parsingInfo);
						observer.onManifestParseComplete(manifest);
					}
				}
			}
		}
		
		/**
		 * Follow redirect if the URL is referring to uplynk.com.
		 * This method is synchronous.
		 */
		private void resolveRedirect() throws IOException {
			// uplynk redirect
			if (url.toString().contains("uplynk.com") && url.toString().contains("html")) {
				// Only urls containing both that host name and "html" get here. The page is read
				// whole to find the real manifest url in it.
				HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
				BufferedReader reader = null;
				String jsCode;
				try {
					InputStream urlStream = InstrumentationCallbacks.getInputStream(connection);
					BufferedInputStream bufferedInput = new BufferedInputStream(urlStream);
					reader = new BufferedReader(new InputStreamReader(bufferedInput));
					String line = null;
					StringBuffer out = new StringBuffer();
					while((line = reader.readLine()) != null) {
						out.append(line);
					}
					jsCode = out.toString();
				} finally {
					try {
						if (reader != null)
							reader.close();
					} finally {
						connection.disconnect();
					}
				}
				String toFind = "var main_url = '";
				// For text "... var main_url = 'X'; ..." the first token is the text before the
				// marker. After switching the delimiter to "'", the next token is "var main_url =
				// " and the third is X.
				Scanner scanner = new Scanner(jsCode);
				String sRedirect;
				try {
					scanner.useDelimiter(toFind);
					scanner.next();
					scanner.useDelimiter("'");
					scanner.next();
					sRedirect = scanner.next();
				} catch (NoSuchElementException e) {
					throw new IOException("redirect url not found in page");
				}
				// Replacing url here makes the download below and handleResult use the redirect
				// target.
				url = new URL(sRedirect);
			}
		}
		
		/**
		 * Downloads and parses the playlist at the first url.
		 * @param params the playlist url to be parsed
		 * @return the parsed playlist, or null if it could not be retrieved
		 */
		@Override
		protected Playlist doInBackground(URL... params) {
			// Only the first url is used. A null url skips the download, leaving errorType 0 and a
			// null playlist.
			url = params[0];
			
			Playlist play = null;
			if (url != null)
				try {
					//check for urls that might need redirect
					resolveRedirect();
					//parse the playlist
					HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
					InputStream stream = null;
					try {
						stream = InstrumentationCallbacks.getInputStream(connection);
						play = Playlist.parse(stream);
					} finally {
						try {
							if (stream != null)
								stream.close();
						} finally {
							connection.disconnect();
						}
					}
					// This callback runs on the background thread, before onPostExecute reports
					// the parse result.
					observer.onManifestDownloadComplete(url.toString(), play.getRawManifest());
				} catch (IOException e) {
					// I/O error
					errorType = 2;
					errorMessage = e.getMessage();
				} catch (ParseException e1) {
					// malformed playlist
					errorType = 3;
					errorMessage = e1.getMessage();
				}
			return play;
		}
	};
		
}
