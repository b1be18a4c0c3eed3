/*
 * Uploads a field recording's audio file as one multipart POST, together with JSON for the
 * recording, user, device and app, and returns a JSON string. uploadRecording calls sendRecording,
 * then extractResponseBody if a response arrived. Both helpers report failure by returning null
 * after setting an error message on the shared response field. uploadRecording serializes that
 * field whenever no body text was obtained. The field is created once and never reset, so an error
 * set in one call is still there in later calls on the same instance.
 */
package app.upload;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.brinenex.lark.model.additional_data.Device;
import io.brinenex.lark.model.additional_data.MobileApp;
import io.brinenex.lark.model.additional_data.User;
import io.brinenex.lark.model.answer.ResponseFromBackend;
import io.brinenex.lark.model.field_data.FieldRecording;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class BackendUploader {

    /**
     * The upload URL comes from the lark.uploadUrl system property and falls back to the given
     * default when that property is not set.
     */
    private final String uploadUrl = System.getProperty("lark.uploadUrl", "http://upload.example:4870/upload");
    /**
     * This holds the last error message set by the helpers and serves as the fallback answer.
     */
    private ResponseFromBackend response = new ResponseFromBackend();


    public final String uploadRecording(
            FieldRecording fieldRecording,
            User user,
            Device device,
            MobileApp mobileApp
    ) throws JsonProcessingException {
        String responseInJson = null;
        // This local variable hides the field, so the field is reached through this.response.
        Response response = sendRecording(fieldRecording, user, device, mobileApp);

        if (response == null) {
            Log.i("Lark", "response == null");
        } else {
            Log.i("Lark", "response: " + response);
            responseInJson = extractResponseBody(response);
            if (responseInJson == null) {
                Log.i("Lark", "responseInJson == null");
            } else {
                Log.i("Lark", "responseInJson: " + responseInJson);
            }
        }

        // When no body text was obtained, the error is set to "Unidentified error" whenever the
        // result is null, and the object is then serialized with indentation.
        if (responseInJson == null) {
            if (this.response.getResult() == null) {
                this.response.setError("Unidentified error");
            }
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            responseInJson = mapper.writeValueAsString(this.response);
        }

        return responseInJson;
    }

    private final Response sendRecording(
            FieldRecording fieldRecording,
            User user,
            Device device,
            MobileApp mobileApp
    ) {
        // Starting with empty strings means a serialization failure still sends every form part,
        // and those not yet serialized carry empty text.
        String fieldRecordingInJson = "";
        String userInJson = "";
        String deviceInJson = "";
        String mobileAppInJson = "";

        File recording = fieldRecording.extractAudioFile();

        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Turning off FAIL_ON_EMPTY_BEANS makes a type with no serializable properties come out as
        // {} instead of throwing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        try {
            fieldRecordingInJson = mapper.writeValueAsString(fieldRecording);
            Log.i("Lark", "fieldRecordingInJson = " + fieldRecordingInJson);
            userInJson = mapper.writeValueAsString(user);
            Log.i("Lark", "userInJson = " + userInJson);
            deviceInJson = mapper.writeValueAsString(device);
            Log.i("Lark", "deviceInJson = " + deviceInJson);
            mobileAppInJson = mapper.writeValueAsString(mobileApp);
            Log.i("Lark", "mobileAppInJson = " + mobileAppInJson);
        } catch (IOException e) {
            Log.e("Lark", "Exception: " + e);
        }

        // A new client is built for each upload, with 20 s to connect, 240 s to write the body and
        // 300 s to read the answer.
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(20, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(240, TimeUnit.SECONDS);
        httpBuilder.readTimeout(300, TimeUnit.SECONDS);
        OkHttpClient client = httpBuilder.build();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("fieldRecordingInJson", fieldRecordingInJson);
        multipartBuilder.addFormDataPart("userInJson", userInJson);
        multipartBuilder.addFormDataPart("deviceInJson", deviceInJson);
        // The mobile app JSON is sent under the part name applicationInJson.
        multipartBuilder.addFormDataPart("applicationInJson", mobileAppInJson);
        // The file is read while the request body is written, so a missing file appears as an
        // exception from execute.
        multipartBuilder.addFormDataPart(
                "file",
                recording.getName(),
                RequestBody.create(
                        MediaType.parse("file/mp3"),
                        recording
                )
        );

        MultipartBody requestBody = multipartBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(uploadUrl);
        builder.post(requestBody);

        Request request = builder.build();

        try {
            // execute is synchronous and blocks the calling thread until the server answers or a
            // timeout is reached, so it must run off Android's main thread.
            return client.newCall(request).execute();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            Log.i("Lark", "FileNotFoundException: " + fnfe);
            this.response.setError("Unable to upload the recording\n(filesystem error)");
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.i("Lark", "IOException: " + ioe);
            this.response.setError("Unable to upload the recording\n(network error)");
            return null;
        }
    }

    private final String extractResponseBody(Response response) {
        // isSuccessful is true only for status codes from 200 to 299.
        if (response.isSuccessful()) {
            String responseInJson;
            Log.i("Lark", "Upload was successful.");
            try {
                if (response.body() == null) {
                    Log.i("Lark", "response.body() == null");
                    this.response.setError("Empty answer from server");
                    return null;
                } else {
                    ResponseBody responseBody = response.body();
                    // string() reads the whole body into memory and closes it.
                    responseInJson = responseBody.string();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Log.i("Lark", "Exception: " + ioe);
                this.response.setError("I/O exception");
                return null;
            }

            return responseInJson;
        } else {
            Log.i("Lark", "upload was not successful, unable to upload to the server");
            // The unread response is closed to release its connection before the error is
            // recorded.
            response.close();
            this.response.setError("Unable to upload the recording");
            return null;
        }
    }
}
