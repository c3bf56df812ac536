/*
 * Stores data in the app's private files directory and downloads remote files to disk. Objects are
 * kept with Java serialization under a caller-chosen file name, and the terms text is kept as a
 * string in a fixed terms.json file. downloadFile wraps an asynchronous OkHttp call in an RxJava
 * Single. That Single emits the output path once the response body has been written to a ".tmp"
 * sibling and renamed onto the target. Read failures come back as null rather than as exceptions.
 */
package nz.co.solrovik.skyconrad.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class FileUtils {

    //Get serialized object from app's private file
    public static Object readObjectFromFile(Context context, String fileName) {
        // Both streams are tracked so the finally block can close whichever one was opened.
        // Closing the ObjectInputStream also closes the file stream under it, so the file stream
        // is closed directly only when the object stream was never built.
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        Object object = null;
        try {
            fileIn = context.openFileInput(fileName);
            objectIn = new ObjectInputStream(fileIn);
            // A missing file, corrupt data or an unknown class is swallowed and leaves object
            // null, so callers cannot tell "never saved" from "unreadable".
            object = objectIn.readObject();
        } catch (Exception e) {
        }
        finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    // do nothing
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        // The caller must cast the result, and must handle null.
        return object;
    }

    //Save serialized object to app's private file
    public static void saveObjectToFile(Context context, String fileName, Object object) {
        ObjectOutputStream objectOut = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name instead of appending, so each
            // save leaves exactly one object in the file.
            FileOutputStream fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            // The object graph must be Serializable, otherwise writeObject throws an IOException,
            // which is only printed here.
            objectOut.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    public static void writeTermsAndConditions(Context context, String content) {

        FileWriter fileWriter = null;
        try {
            // FileWriter without the append flag overwrites the file and encodes with the platform
            // default charset, while the reader below decodes UTF-8.
            fileWriter = new FileWriter(context.getFilesDir().getPath() + "/terms.json");
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Returns the decoded file content, or null when the file is missing or the read throws.
     */
    public static String readTermsAndConditions(Context context) {
        FileInputStream fileInputStream = null;
        try {
            File F = new File(context.getFilesDir().getPath() + "/terms.json");
            fileInputStream = new FileInputStream(F);
            // The buffer is sized from available() and filled by a single read call.
            byte data[] = new byte[fileInputStream.available()];
            fileInputStream.read(data);
            String myString = new String(data, "UTF-8");
            // Logs the full content at debug level on every read.
            Log.d("Terms", "getData: " + myString);
            return myString;
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    @NonNull
    public static String getImagesFileDirPath(Context context) {
        // The trailing slash lets callers append a file name directly. The directory itself is not
        // created here.
        return context.getFilesDir().getPath() + "/images/";
    }

    public static Single<String> downloadFile(@NonNull String imageUrl, @NonNull String outputPath) {
        // Nothing is requested until subscription, and each subscription starts a new request.
        // Single.create routes any exception thrown synchronously by downloadToFile to onError.
        return Single.create(emitter -> downloadToFile(imageUrl, outputPath, emitter));
    }

    private static void downloadToFile(@NonNull String imageUrl, @NonNull final String outputPath, SingleEmitter<String> emitter) throws Exception {
        // A new client is created for every download.
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder()
                .url(imageUrl);
        OkHttp3.Request.Builder.build.Enter(requestBuilder);
        Request request = requestBuilder.build();
        /**
         * Asynchronous
         */
        client.newCall(
                request
        ).enqueue(

                new Callback() {
                    // Network-level failures reach subscribers only as a generic Throwable. The
                    // original IOException goes to the log.
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        LogUtils.logException(e);
                        emitter.onError(new Throwable("Error when downloading image"));
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) {

                        // Only status 200 counts as success, so other 2xx codes such as 206 take
                        // the error branch.
                        if (response.code() == 200) {
                            BufferedSource source = response.body().source();
                            // Write to a temporary file first, then move it over the output path
                            if (source != null) {
                                BufferedSink sink = null;
                                try {
                                    // The body streams into outputPath plus ".tmp", so a partly
                                    // written download never sits at outputPath. For example,
                                    // ".../images/a.png" is written to ".../images/a.png.tmp"
                                    // first.
                                    File imageFile = new File(outputPath + ".tmp");
                                    if(!imageFile.getParentFile().exists()){
                                        imageFile.mkdirs();
                                    }
                                    // A stale temp file from an earlier attempt is removed so
                                    // createNewFile starts from an empty file.
                                    if (imageFile.exists()) {
                                        imageFile.delete();
                                    }
                                    imageFile.createNewFile();

                                    sink = Okio.buffer(Okio.sink(imageFile));
                                    sink.writeAll(source);
                                    // The sink is closed before the rename so all buffered bytes
                                    // reach the temp file first.
                                    sink.close();
                                    File outputFile = new File(outputPath);
                                    // Any existing output is removed before the temp file is moved
                                    // into its place.
                                    if (outputFile.exists()) {
                                        outputFile.delete();
                                    }
                                    imageFile.renameTo(outputFile);
                                    emitter.onSuccess(outputPath);
                                } catch (Exception e) {
                                    LogUtils.logException(e);
                                    emitter.onError(e);
                                } finally {
                                    // This close covers failure paths that throw before the close
                                    // above.
                                    if (sink != null) {
                                        try {
                                            sink.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            else {
                                emitter.onError(new Throwable("Error when saving image: source is empty"));
                            }
                        } else {
                            emitter.onError(new Throwable("Error when saving image, response code: " + response.code()));
                        }
                        // The response is closed after every status branch, once the body has been
                        // consumed.
                        response.close();
                    }
                }
        );
    }
}
