package app.upload;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import g.a0;
import g.b0;
import g.c0;
import g.u;
import g.v;
import g.w;
import g.z;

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

    private final String uploadUrl = "http://upload.example:4870/upload";
    private ResponseFromBackend response = new ResponseFromBackend();


    public final String uploadRecording(
            FieldRecording fieldRecording,
            User user,
            Device device,
            MobileApp mobileApp
    ) throws JsonProcessingException {
        String responseInJson = null;
        b0 response = sendRecording(fieldRecording, user, device, mobileApp);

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

    private final b0 sendRecording(
            FieldRecording fieldRecording,
            User user,
            Device device,
            MobileApp mobileApp
    ) {
        String fieldRecordingInJson = "";
        String userInJson = "";
        String deviceInJson = "";
        String mobileAppInJson = "";

        File recording = fieldRecording.extractAudioFile();

        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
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

        w.b_2 httpBuilder = new w.b_2();
        httpBuilder.a(20, TimeUnit.SECONDS);
        httpBuilder.c(240, TimeUnit.SECONDS);
        httpBuilder.b(300, TimeUnit.SECONDS);
        w client = httpBuilder.a();

        v.a multipartBuilder = new v.a();

        multipartBuilder.a(v.f);
        multipartBuilder.a("fieldRecordingInJson", fieldRecordingInJson);
        multipartBuilder.a("userInJson", userInJson);
        multipartBuilder.a("deviceInJson", deviceInJson);
        multipartBuilder.a("applicationInJson", mobileAppInJson);
        multipartBuilder.a(
                "file",
                recording.getName(),
                a0.a(
                        u.b("file/mp3"),
                        recording
                )
        );

        v requestBody = multipartBuilder.a();

        z.a builder = new z.a();
        builder.b(uploadUrl);
        builder.a(requestBody);

        z request = builder.a();

        try {
            b0 response = client.a(request).m();
            return response;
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

    private final String extractResponseBody(b0 response) {
        if (response.j()) {
            String responseInJson;
            Log.i("Lark", "Upload was successful.");
            try {
                if (response.a() == null) {
                    Log.i("Lark", "response.body() == null");
                    this.response.setError("Empty answer from server");
                    return null;
                } else {
                    c0 responseBody = response.a();
                    responseInJson = responseBody.g();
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
            this.response.setError("Unable to upload the recording");
            return null;
        }
    }
}
