/*
 * Fetches an update descriptor XML over HTTP on a background thread and passes the parsed fields
 * to UpdateManager. checkAPP stores infoFlag and starts UpdateVersion. doInBackground downloads
 * and parses the document through getXMLHashMap. On the main thread, onPostExecute wraps the
 * result in an UpdateManager and calls checkUpdate(infoFlag). ParseXmlService reads only the first
 * <android> child of the root and copies the text of up to seven known child tags into the map.
 */
package com.nt.app.ymm.tools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateApk {

	private Context context;
	private String updateUrl;
	public UpdateApk(Context context, String updateUrl) {
		this.context = context;
		this.updateUrl = updateUrl;
	}
	/**
	 * Written by checkAPP before the task starts and read later in onPostExecute; a second call
	 * overwrites it for any task still pending.
	 */
	private boolean infoFlag;
	public void checkAPP(boolean infoFlag) {
		this.infoFlag = infoFlag;
		UpdateVersion updateVersion = new UpdateVersion();
		// With a null or empty URL nothing runs at all, so no UpdateManager is created and no "no
		// update" toast appears, even when infoFlag is true.
		if (updateUrl == null || "".equals(updateUrl)) {
			return;
		}
		// THREAD_POOL_EXECUTOR runs the check in parallel instead of queuing it behind other
		// AsyncTasks on the default serial executor.
		updateVersion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateUrl);
	}
	class UpdateVersion extends AsyncTask<String, Void, HashMap<String, String>>{

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			return getXMLHashMap(params[0]);
		}
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			// result is null whenever fetching or parsing failed; UpdateManager treats a null map
			// as "no update", so with infoFlag true the user sees the no-update toast.
			UpdateManager manager = new UpdateManager(context,result);
			manager.checkUpdate(infoFlag);
		}

	}
	private HashMap<String, String> getXMLHashMap(String url){
		try {
			URL updateURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) updateURL.openConnection();
			// Only a 30-second read timeout is set; connecting uses the connection's default
			// timeout.
			conn.setReadTimeout(30000);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			InputStream inputStream = conn.getInputStream(); 
			// The finally block closes the stream and disconnects whether parsing succeeds or
			// throws; an exception from parsing then reaches the catch blocks below.
			try {
				return new ParseXmlService().parseXml(inputStream);
			} finally {
				inputStream.close();
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, from a bad URL through network errors to parse errors, ends here and yields
		// null.
		return null;

	}
	public class ParseXmlService {
		public ParseXmlService() {
		}
		public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止 DOCTYPE 与外部实体；解析器不支持时忽略
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			// Entity references are left as reference nodes instead of being replaced by their
			// text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(inStream);
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				// Skips text and whitespace nodes that sit between elements.
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element subElement = (Element) child;
					if("android".equals(subElement.getNodeName())){
						NodeList subList = subElement.getChildNodes();
						for (int m = 0; m < subList.getLength(); m++) {
							Node n = subList.item(m);
							if (n instanceof Element) {
								Element subElement2 = (Element) n;
								if ("name".equals(subElement2.getNodeName())) {
									// An empty tag such as <msg/> has no first child, so
									// getFirstChild() is null and the resulting exception escapes
									// parseXml; getXMLHashMap then returns null and the whole
									// descriptor is dropped. A repeated tag overwrites the earlier
									// value.
									hashMap.put("name", subElement2.getFirstChild()
											.getNodeValue());
								} else if ("number".equals(subElement2.getNodeName())) {
									hashMap.put("number", subElement2.getFirstChild().getNodeValue());
								} else if ("url".equals(subElement2.getNodeName())) {
									hashMap.put("url", subElement2.getFirstChild().getNodeValue());
								}else if ("update".equals(subElement2.getNodeName())) {
									hashMap.put("update", subElement2.getFirstChild().getNodeValue());
								}else if ("msg".equals(subElement2.getNodeName())) {
									hashMap.put("msg", subElement2.getFirstChild().getNodeValue());
								}else if ("size".equals(subElement2.getNodeName())) {
									hashMap.put("size", subElement2.getFirstChild().getNodeValue());
								}
								else if ("web".equals(subElement2.getNodeName())) {
									hashMap.put("web", subElement2.getFirstChild().getNodeValue());
								}
							}
						}
						// Stops after the first <android> element, so any later ones are ignored.
						break;
					}
				}
			}
			// Empty when the root has no <android> child; UpdateManager then fails to read
			// "number" and reports no update.
			return hashMap;
		}
	}

}
