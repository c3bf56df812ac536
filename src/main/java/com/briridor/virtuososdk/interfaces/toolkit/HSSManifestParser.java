package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import unnamed.ManifestWrapper;

/**
 * Used to parse manifests from Http Smooth Streaming files.
 * <P>
 * Any content with a server-side HSS url is eligible to be used with this parser as it allows for 
 * some parsing and processing of the manifest contents. Note
 * that if you try to parse something that is not a Http Smooth Streaming url the {@link com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser.HSSManifestParserObserver}
 * is called with an error code that indicates the content was not parsed correctly. If no observer was passed
 * a {@link NullPointerException} will be thrown when you try to call parseTask. If no url to
 * parse was passed a {@link NullPointerException} will be thrown.
 * <P>
 * If you simply want to parse a manifest file use {@link #parseTask(URL, HssManifestParser.HSSManifestParserObserver)}.
 * 
 * @hide
 */
public class HSSManifestParser {
	
	/**
	 * Holds the enclosing instance that the non-static HssParseTask and HssParseThread need to be
	 * created.
	 */
	private final static HSSManifestParser instance = new HSSManifestParser(); //singleton

	/**
	 * the constructor is private because we are a singleton
	 * the instance of this class is used only as a means to call the 
	 * internal classes. The class itself is empty
	 */
	private HSSManifestParser() {
		
	}

	/**
	 * Method begins the parse process
	 * <P>
	 * @param url the url of the playlist to be parsed
	 * @param observer the handler of results for the parser and the entry point for the retrieved manifest data
	 * @throws NullPointerException if the observer is null or no url was passed for parsing
	 */
	public static void parseTask(URL url, HssManifestParser.HSSManifestParserObserver observer){
		if (observer == null)
			throw new NullPointerException("observer");
		
		if (url == null)
			throw new NullPointerException("url");		
		//create the task with this observer
		HSSManifestParser parser = HSSManifestParser.instance;
		// A new task is made for each call, because an AsyncTask runs only once. execute must be
		// called on the main thread, where onPostExecute later reports the result.
		HssParseTask task = parser.new HssParseTask(observer);
		task.execute(url);
	}

	/**
	 * Method begins the parse process on a new thread
	 * <P>
	 * @param url the url of the playlist to be parsed
	 * @param observer the handler of results for the parser and the entry point for the retrieved manifest data
	 * @throws NullPointerException if the observer is null or no url was passed for parsing
	 */
	public static void parseThreaded(URL url, HssManifestParser.HSSManifestParserObserver observer){
		if (observer == null)
			throw new NullPointerException("observer");
		
		if (url == null)
			throw new NullPointerException("url");		
		//create the thread with this observer
		HSSManifestParser parser = HSSManifestParser.instance;
		// Unlike parseTask, this reports to the observer on the new thread rather than the main
		// thread, and the work cannot be cancelled.
		HssParseThread task = parser.new HssParseThread(url, observer);
		task.start();
	}
	
	
	/*
	 * Downloads and parses the manifest in the background and reports the result to the observer.
	 */
	class HssParseTask extends AsyncTask<URL, Void, Manifest> {
		
		/**
		 * 0 means no error. doInBackground sets 2 for I/O and 3 for a malformed manifest, and
		 * handleResult reports that code instead of any result.
		 */
		private int errorType = 0;
		private String errorMessage;
		private HssManifestParser.HSSManifestParserObserver observer;
		private URL url = null;
		
		/**
		 * Constructor stores the observer
		 * @param observer observer to be notified of completion
		 */
		HssParseTask(HssManifestParser.HSSManifestParserObserver observer) {
			this.observer = observer;
		}

		@Override
		protected void onCancelled(Manifest manifest) {
			handleCancelled(manifest);
		}

		@Override
		protected void onPostExecute(Manifest manifest) {
			handleResult(manifest);
		}
		
		/**
		 * Reports a cancelled parse to the observer.
		 * @param manifest the manifest of the cancelled parse
		 */
		protected void handleCancelled(Manifest manifest){
			// Cancellation always reports code 1, whatever manifest was produced.
			if (observer != null)
				observer.onError(1,"parse was cancelled");
		}
		
		/**
		 * Reports the result of the parse to the observer.
		 * @param manifest the parsed manifest, or null if none was retrieved
		 */
		protected void handleResult(Manifest manifest){
			//no one to notify
			if (observer == null)
				return;
			if (errorType != 0)
				observer.onError(errorType, errorMessage);
			else {
				//a manifest needs at least one stream index
				if((manifest != null)){
					List<StreamIndex> elements = manifest.streamIndices();
					// A manifest without stream indices is reported the same way as no manifest at
					// all, with code 6.
					if(elements != null && !elements.isEmpty()) {
						// url is the one passed to execute and is handed on with the manifest.
						observer.onManifestParseComplete(new ManifestWrapper(manifest, url));
					} else {
						observer.onError(6, "no playlist retrieved");
					}
				} else {
					observer.onError(6, "no playlist retrieved");
				}
			}
		}
		
		
		/**
		 * Downloads and parses the manifest at the first url.
		 * @param params the manifest url to be parsed
		 * @return Returns a manifest if successful
		 */
		@Override
		protected Manifest doInBackground(URL... params) {
			Manifest manifest = null;
			try {
				url = params[0];
				//parse the manifest
				HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
				String baseUrl = url.toString();
				// The base url is everything before the first "/manifest", matched without regard
				// to case. For example, "s/v.ism/Manifest" gives "s/v.ism". The url is expected to
				// contain it.
				int index = baseUrl.toLowerCase(Locale.ROOT).indexOf("/manifest");
				if (index < 0) {
					errorType = 3;
					errorMessage = "url is not a smooth streaming manifest url";
				} else {
					baseUrl = baseUrl.substring(0, index);
					manifest = Manifest.parse(InstrumentationCallbacks.getInputStream(connection), baseUrl);
				}
			} catch (ParserException e) {
				// malformed manifest
				errorType = 3;
				errorMessage = e.getMessage();
			} catch (IOException e) {
				// I/O error
				errorType = 2;
				errorMessage = e.getMessage();
			}
			return manifest;
		}
		
	};

	/*
	 * Downloads and parses the manifest on its own thread and reports the result to the observer.
	 */
	class HssParseThread extends Thread {
		
		private int errorType = 0;
		private String errorMessage;
		private HssManifestParser.HSSManifestParserObserver observer;
		private URL url = null;
		
		/**
		 * Constructor stores the url and the observer
		 * @param url the url of the manifest to be parsed
		 * @param observer observer to be notified of completion
		 */
		HssParseThread(URL url, HssManifestParser.HSSManifestParserObserver observer) {
			// The thread name includes the url so each parse can be told apart.
			super("ParserThreadTask-" + url);
			this.url = url;
			this.observer = observer;
		}
		
		
		/**
		 * Downloads and parses the manifest and notifies the observer.
		 */
		@Override
		public void run() {
			Manifest manifest = null;
			try {
				//parse the manifest
				HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
				String baseUrl = url.toString();
				// Same base url rule as in HssParseTask: everything before the first "/manifest",
				// in any case.
				int index = baseUrl.toLowerCase(Locale.ROOT).indexOf("/manifest");
				if (index < 0) {
					errorType = 3;
					errorMessage = "url is not a smooth streaming manifest url";
				} else {
					baseUrl = baseUrl.substring(0, index);
					manifest = Manifest.parse(InstrumentationCallbacks.getInputStream(connection), baseUrl);
				}
			} catch (ParserException e) {
				// malformed manifest
				errorType = 3;
				errorMessage = e.getMessage();
			} catch (IOException e) {
				// I/O error
				errorType = 2;
				errorMessage = e.getMessage();
			}
			// Same reporting rules as HssParseTask.handleResult, without its null-observer check,
			// since parseThreaded already rejects a null observer.
			if (errorType != 0)
				observer.onError(errorType, errorMessage);
			else {
				//a manifest needs at least one stream index
				if((manifest != null)){
					List<StreamIndex> elements = manifest.streamIndices();
					if(elements != null && !elements.isEmpty()) {
						observer.onManifestParseComplete(new ManifestWrapper(manifest, url));
					} else {
						observer.onError(6, "no playlist retrieved");
					}
				} else {
					observer.onError(6, "no playlist retrieved");
				}
			}
		}
		
	};
	
	
}
