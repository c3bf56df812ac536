package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.dash.mpd.MediaPresentationDescriptionParser;
import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static class used to manage parsing of Dash MPD files.
 * <P>
 * Any content with a server-side Dash url is eligible to be used with this parser as it allows for
 * some parsing and processing of the manifest contents that are contained in the Dash MPD file. Note
 * that if you try to parse something that is not a Dash url the {@link MpdManifestParser.MPDManifestParserObserver}
 * is called with an error code that indicates the content was not parsed correctly. If no observer was passed
 * a {@link NullPointerException} will be thrown when you try to call parseTask. If no url is passed with the
 * parse task a {@link NullPointerException} will be thrown.
 * <P>
 * If you simply want to parse a manifest file use {@link #parseTask(URL, MpdManifestParser.MPDManifestParserObserver)}.
 *
 * @hide
 */
public class MPDManifestParser {


	/**
	 * Holds the enclosing instance that the non-static MpdParseTask needs to be created.
	 */
	private final static MPDManifestParser instance = new MPDManifestParser(); //singleton

	/**
	 * the constructor is private because we are a singleton
	 * the instance of this class is used only as a means to call the
	 * internal classes. The class itself is empty
	 */
	private MPDManifestParser() {

	}

	/**
	 * Method begins the parse process
	 * @param url the url of the manifest to be parsed
	 * @param observer the handler of results for the parser and the entry point for the retrieved manifest data
	 * @throws NullPointerException if the observer is null or no url was passed for parsing
	 */
	public static void parseTask(URL url, MpdManifestParser.MPDManifestParserObserver observer){
		if (observer == null)
			throw new NullPointerException("observer");

		if (url == null)
			throw new NullPointerException("url");

		//create the task with this observer
		MPDManifestParser parser = MPDManifestParser.instance;
		// A new task is made for each call, because an AsyncTask runs only once. execute must be
		// called on the main thread, where onPostExecute reports the result.
		MpdParseTask task = parser.new MpdParseTask(observer);
		task.execute(url);
	}

	/*
	 * Downloads and parses the manifest in the background and reports the result to the observer.
	 */
	class MpdParseTask extends AsyncTask<URL, Void, VirtuosoMediaPresentationDescription> {

		/**
		 * 0 means no error. doInBackground sets 2 for I/O and 3 for a malformed manifest, and
		 * handleResult reports that code instead of any result.
		 */
		private int errorType = 0;
		private String errorMessage;
		private MpdManifestParser.MPDManifestParserObserver observer;
		private URL url = null;

		/**
		 * Constructor stores the observer
		 * @param observer observer to be notified of completion
		 */
		MpdParseTask(MpdManifestParser.MPDManifestParserObserver observer) {
			this.observer = observer;
		}

		@Override
		protected void onCancelled(VirtuosoMediaPresentationDescription mpd) {
			handleCancelled(mpd);
		}

		@Override
		protected void onPostExecute(VirtuosoMediaPresentationDescription mpd) {
			handleResult(mpd);
		}

		/**
		 * Reports a cancelled parse to the observer.
		 * @param mpd the mpd of the cancelled parse
		 */
		protected void handleCancelled(VirtuosoMediaPresentationDescription mpd){
			// Cancellation always reports code 1, whatever description was produced.
			if (observer != null)
				observer.onError(1,"parse was cancelled");
		}

		/**
		 * Reports the result of the parse to the observer.
		 * @param mpd the parsed mpd, or null if none was retrieved
		 */
		protected void handleResult(VirtuosoMediaPresentationDescription mpd){
			//no one to notify
			if (observer == null)
				return;
			if (errorType != 0)
				observer.onError(errorType, errorMessage);
			else if(mpd != null) {
				// Any non-null description counts as success. Unlike the HSS parser, its contents
				// are not checked here.
				observer.onManifestParseComplete(mpd);
			}
			else{
				// Reached only when no exception was recorded but no description came back.
				observer.onError(6, "no playlist retrieved");
			}
		}


		/**
		 * Downloads and parses the manifest at the first url.
		 * @param params the manifest url to be parsed
		 * @return the parsed mpd, or null if it could not be retrieved
		 */
		@Override
		protected VirtuosoMediaPresentationDescription doInBackground(URL... params) {

			VirtuosoMediaPresentationDescription mpd = null;
			HttpURLConnection connection = null;
			InputStream in = null;
			try{
				//parse the manifest
				MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
				// Only the first url is used. Its string form is also passed to the parser
				// together with the stream.
				this.url = params[0];
				connection = CommonUtil.Parser.getConnection(this.url);
				in = InstrumentationCallbacks.getInputStream(connection);
				mpd = parser.parse(this.url.toString(), in);
			} catch (ParserException e) {
				// malformed manifest
				errorType = 3;
				errorMessage = e.getMessage();
			} catch (IOException e) {
				// I/O error
				errorType = 2;
				errorMessage = e.getMessage();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
				if (connection != null)
					connection.disconnect();
			}
			return mpd;
		}

	};
}
