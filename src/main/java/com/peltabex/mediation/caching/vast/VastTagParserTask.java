package com.peltabex.mediation.caching.vast;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Turns VAST entries into cacheable objects: fetches the XML when the entry is a URL, parses it,
 * and hands the media files of its linear ad to the factory. Runs on the calling thread; each
 * entry ends in exactly one listener call.
 */
public class VastTagParserTask {
    private static final String TAG = "VastTagParserTask";

    /** VAST error codes, as the VAST standard numbers them. */
    public static final int ERROR_XML_PARSING = 100;
    public static final int ERROR_SCHEMA_VALIDATION = 101;
    /** The VAST URL could not be fetched, answered other than 200 or took too long. */
    public static final int ERROR_VAST_URI_TIMEOUT = 301;
    public static final int ERROR_NO_VAST_RESPONSE = 303;
    public static final int ERROR_NO_SUPPORTED_MEDIA_FILE = 403;
    /** The sub-code when there is no HTTP status: inline XML, or a fetch that got no answer. */
    public static final int NO_HTTP_STATUS = -1;

    public interface Listener {
        void onTagParsed(CacheableVastObject cvo);

        /**
         * @param errorSubCode the HTTP status of the VAST fetch, or NO_HTTP_STATUS
         */
        void onParsingError(int errorCode, int errorSubCode, ModelParsingInfo model);
    }

    @NonNull
    private final CacheableVastObjectFactory mFactory;
    @NonNull
    private final Listener mListener;

    /**
     * @param activity unused: the factory's media picker reads the screen from its own context
     */
    public VastTagParserTask(@Nullable Activity activity, @NonNull CacheableVastObjectFactory factory, @NonNull Listener listener) {
        mFactory = factory;
        mListener = listener;
    }

    public void doInBackground(@NonNull List<ModelParsingInfo> models) {
        for (ModelParsingInfo model : models) {
            parse(model);
        }
    }

    private void parse(@NonNull ModelParsingInfo model) {
        int httpStatus = NO_HTTP_STATUS;
        byte[] fetched = null;
        String xmlOrUrl = model.xmlOrUrl.trim();
        if (URLUtil.isNetworkUrl(xmlOrUrl)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(xmlOrUrl).openConnection();
                connection.setConnectTimeout((int) model.downloadTimeLimit);
                connection.setReadTimeout((int) model.downloadTimeLimit);
                long start = System.currentTimeMillis();
                httpStatus = connection.getResponseCode();
                if (httpStatus != HttpURLConnection.HTTP_OK) {
                    mListener.onParsingError(ERROR_VAST_URI_TIMEOUT, httpStatus, model);
                    return;
                }
                fetched = readWithin(connection.getInputStream(), start, model.downloadTimeLimit);
            } catch (IOException e) {
                FuseLog.w(TAG, "Could not fetch VAST from " + xmlOrUrl, e);
                mListener.onParsingError(ERROR_VAST_URI_TIMEOUT, httpStatus, model);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            InputSource source = fetched != null ? new InputSource(new ByteArrayInputStream(fetched)) : new InputSource(new StringReader(xmlOrUrl));
            Document document = factory.newDocumentBuilder().parse(source);
            root = document.getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            FuseLog.w(TAG, "Could not parse VAST of " + model, e);
            mListener.onParsingError(ERROR_XML_PARSING, httpStatus, model);
            return;
        }

        if (model.shouldValidateSchema && !isValidVast(root)) {
            mListener.onParsingError(ERROR_SCHEMA_VALIDATION, httpStatus, model);
            return;
        }
        List<Element> ads = children(root, "Ad");
        if (ads.isEmpty()) {
            mListener.onParsingError(ERROR_NO_VAST_RESPONSE, httpStatus, model);
            return;
        }
        CacheableVastObject cvo = mFactory.create(model, linearMediaFiles(ads));
        if (cvo == null) {
            mListener.onParsingError(ERROR_NO_SUPPORTED_MEDIA_FILE, httpStatus, model);
            return;
        }
        mListener.onTagParsed(cvo);
    }

    /**
     * Reads the whole stream, failing once more than timeLimitMs (0: no limit) have passed since
     * start.
     */
    @NonNull
    private static byte[] readWithin(@NonNull InputStream in, long start, long timeLimitMs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (timeLimitMs > 0 && System.currentTimeMillis() - start > timeLimitMs) {
                    throw new SocketTimeoutException("VAST download took over " + timeLimitMs + " ms");
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The media files of the first inline ad that has a linear creative; empty when there is none.
     * Files whose URL does not parse are left out.
     */
    @NonNull
    private static List<DefaultMediaPicker.MediaFile> linearMediaFiles(@NonNull List<Element> ads) {
        List<DefaultMediaPicker.MediaFile> mediaFiles = new ArrayList<>();
        for (Element ad : ads) {
            for (Element inLine : children(ad, "InLine")) {
                for (Element creatives : children(inLine, "Creatives")) {
                    for (Element creative : children(creatives, "Creative")) {
                        for (Element linear : children(creative, "Linear")) {
                            for (Element files : children(linear, "MediaFiles")) {
                                for (Element file : children(files, "MediaFile")) {
                                    try {
                                        mediaFiles.add(new DefaultMediaPicker.MediaFile(new URL(file.getTextContent().trim()),
                                                file.getAttribute("type"), intAttribute(file, "width"), intAttribute(file, "height")));
                                    } catch (MalformedURLException e) {
                                        FuseLog.d(TAG, "Skipping media file with a bad URL: " + file.getTextContent());
                                    }
                                }
                            }
                            return mediaFiles;
                        }
                    }
                }
            }
        }
        return mediaFiles;
    }

    /**
     * The structure the VAST schema requires of what is cached here: a VAST root with a version,
     * each Ad an InLine or a Wrapper, each InLine with Creatives holding Creative elements, each
     * Linear with MediaFiles whose MediaFile elements have a URL and the delivery, type, width and
     * height attributes.
     */
    private static boolean isValidVast(@NonNull Element root) {
        if (!"VAST".equals(root.getTagName()) || root.getAttribute("version").isEmpty()) {
            return false;
        }
        for (Element ad : children(root, "Ad")) {
            List<Element> inLines = children(ad, "InLine");
            if (inLines.size() + children(ad, "Wrapper").size() != 1) {
                return false;
            }
            for (Element inLine : inLines) {
                List<Element> creatives = children(inLine, "Creatives");
                if (creatives.size() != 1 || children(creatives.get(0), "Creative").isEmpty()) {
                    return false;
                }
                for (Element creative : children(creatives.get(0), "Creative")) {
                    for (Element linear : children(creative, "Linear")) {
                        List<Element> files = children(linear, "MediaFiles");
                        if (files.size() != 1 || children(files.get(0), "MediaFile").isEmpty()) {
                            return false;
                        }
                        for (Element file : children(files.get(0), "MediaFile")) {
                            if (file.getTextContent().trim().isEmpty() || file.getAttribute("delivery").isEmpty()
                                    || file.getAttribute("type").isEmpty() || file.getAttribute("width").isEmpty()
                                    || file.getAttribute("height").isEmpty()) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @NonNull
    private static List<Element> children(@NonNull Element parent, @NonNull String tagName) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) child).getTagName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static int intAttribute(@NonNull Element element, @NonNull String name) {
        try {
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
