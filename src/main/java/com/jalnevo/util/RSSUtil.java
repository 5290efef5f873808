/*
 * Parses a news feed string into News objects with a pull parser. Each entry element starts a new
 * News. Its id, title, published and link children fill it, and its end tag adds it to the list.
 * Published dates are read in GMT with one resource pattern and reformatted in the device's zone
 * with another.
 */
package com.jalnevo.util;

import android.content.Context;
import android.util.Xml;

import com.jalnevo.R;
import com.jalnevo.entity.News;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RSSUtil {
    private static final String ATTRIBUTE_HREF = "href";

    private static final String TAG_ENTRY = "entry";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PUBLISHED = "published";
    private static final String TAG_LINK = "link";

    private static final String STANDARD_TIME_ZONE = "GMT";

    public static List<News> parseRssNews(Context context, String rss) throws XmlPullParserException, IOException, ParseException {
        List<News> newsList = new ArrayList<>();
        // A null feed gives an empty list rather than an exception.
        if (rss != null) {
            SimpleDateFormat dateParser = new SimpleDateFormat(context.getString(R.string.parser_news_date), Locale.getDefault());
            dateParser.setTimeZone(TimeZone.getTimeZone(STANDARD_TIME_ZONE));
            SimpleDateFormat dateFormatter = new SimpleDateFormat(context.getString(R.string.formatter_news_date), Locale.getDefault());
            // Example: with suitable patterns, 09:00 GMT is shown as 18:00 on a device set to a
            // GMT+9 zone.
            dateFormatter.setTimeZone(TimeZone.getDefault());

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(rss));

            News newsEntity = null;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xmlPullParser.getName();
                        if (tag.equals(TAG_ENTRY)) {
                            newsEntity = new News();
                        } else if (newsEntity != null) {
                            if (tag.equals(TAG_ID)) {
                                // nextText moves the parser onto the element's end tag, so the
                                // next() at the loop's end steps past it.
                                newsEntity.setId(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_TITLE)) {
                                newsEntity.setTitle(xmlPullParser.nextText());
                            } else if (tag.equals(TAG_PUBLISHED)) {
                                // A date that does not match the parser pattern throws
                                // ParseException, which ends the whole parse without returning the
                                // items read so far.
                                Date published = dateParser.parse(xmlPullParser.nextText());
                                String formattedPublished = dateFormatter.format(published);
                                newsEntity.setPublished(formattedPublished);
                            } else if (tag.equals(TAG_LINK)) {
                                // Only the first href attribute is used. A later link element in
                                // the same entry overwrites the earlier value.
                                for (int count = 0; count < xmlPullParser.getAttributeCount(); count++) {
                                    if (xmlPullParser.getAttributeName(count).equals(ATTRIBUTE_HREF)) {
                                        newsEntity.setLink(xmlPullParser.getAttributeValue(count));
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlPullParser.getName().equals(TAG_ENTRY)) {
                            // An entry with missing children is still added, with those setters
                            // never called. Resetting to null then ends the entry.
                            newsList.add(newsEntity);
                            newsEntity = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        }
        return newsList;
    }
}
