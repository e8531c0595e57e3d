/*
 * Posts one stored data component to a server as a multipart form on a new background thread and
 * reports the outcome through an Android Handler. The form carries the component's stored name as
 * "title" and its file as "datafile", with the cookie string sent as the Cookie header. The
 * response body, or a fixed error text on IOException, goes under the key "fileId" of a message
 * sent to the handler, so the caller reads the result on that handler's thread.
 */
package com.dalnonex.mapwithus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileUploader {
	
	public static final int UPLOAD_ERROR = -1;
	public static final String srl = "0123456789"+"1214241534"+"5324534523"+"452345";

	public FileUploader(String anUploadUrl) {
	}
	
	
	/**
	 * Returns at once. Each call starts its own thread, so concurrent uploads finish in no fixed
	 * order.
	 */
	public static void Upload(final String uploadUrl, final DataStorage.DataComponent component, final String cookies, final Handler uploadFinishHandler) {
		
		Thread uploadThread = new Thread() {
			@Override
			public void run() {
				
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(uploadUrl);
				 
				try {
					MultipartEntity entity = new MultipartEntity();
					// set the title of the file
					String fileName = component.getFileName(); 
					entity.addPart("title", new StringBody(fileName));
					// photos are sent with a content type derived from the extension
					if ("P".equalsIgnoreCase(component.getFileType())) {
						String ext = null;
						String contentType = null;
						// The extension is whatever follows the last dot, compared without regard
						// to case. For example, "site.JPG" gives lastDot 4 and ext "JPG", so the
						// type is image/jpeg. ".png" gives lastDot 0, so there is no extension and
						// the default type is used.
						int lastDot = fileName.lastIndexOf('.');
						if (lastDot > 0) {
							ext = fileName.substring(lastDot + 1);
						}
						if (ext != null) {
							if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
								contentType = "image/jpeg";
							}
							else if ("png".equalsIgnoreCase(ext)) {
								contentType = "image/png";
							}
							else if ("gif".equalsIgnoreCase(ext)) {
								contentType = "image/gif";
							}
							else if ("bmp".equalsIgnoreCase(ext)) {
								contentType = "image/bmp";
							}
							else if ("tif".equalsIgnoreCase(ext) || "tiff".equalsIgnoreCase(ext)) {
								contentType = "image/tiff";
							}
						}
						// A photo with an unlisted extension is posted with the default content type.
						if (contentType != null) {
							entity.addPart("datafile", new FileBody(component.getDataFile(), contentType));
						}
						else {
							entity.addPart("datafile", new FileBody(component.getDataFile()));
						}
					}
					else {
						entity.addPart("datafile", new FileBody(component.getDataFile()));
					}
					// post a request
					post.setEntity(entity);
					
					// Set even when cookies is null.
					post.setHeader("Cookie", cookies);
					// receive a response
					HttpResponse response = client.execute(post);
					Bundle b = new Bundle();
					// The body is passed on whatever the HTTP status is.
					b.putString("fileId", EntityUtils.toString(response.getEntity()));
					Message m = new Message();
					m.setData(b);
					uploadFinishHandler.sendMessage(m);
				} 
				catch (IOException e) {
					Bundle b = new Bundle();
					// This fixed text takes the place of the response body.
					b.putString("fileId", "error;Could not upload file.");
					Message m = new Message();
					m.setData(b);
					uploadFinishHandler.sendMessage(m);
				} 
				// Reached after both the success path and the IOException path. An unchecked
				// exception ends the thread before this line, so no message is sent.
				client.getConnectionManager().shutdown();
			}
		};
        
        uploadThread.start();

	}
	
}
