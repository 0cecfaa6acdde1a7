/*
 * Holds a subject's descriptive fields as an insertion-ordered map from XML element names to text
 * values, read from and written back to a flat SubjectInfo element. The constructor parses
 * optional XML through readSubjectInfo, which records each child's text and uses skipElement to
 * pass over nested children, then adds default Species and SubjectGuid entries. Typed getters and
 * setters convert between these strings and names, dates, gender codes and numbers, and
 * toXmlString serializes the map in its stored order. Most setters remove the key first, so a
 * missing value leaves no element in the output; height and weight always store.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.talrorex.mobile.us.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubjectInfo {

    /**
     * Index order matches the codes used by getGender and setGender: 0 unspecified, 1 male, 2
     * female.
     */
    public static final int[] genderLabelIds = {
            R.string.gender_unspecified,
            R.string.gender_male,
            R.string.gender_female
    };

    /**
     * A fixed US locale keeps the stored day format independent of the device locale.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public enum LabelType { Gender }

    /**
     * When shouldAppend is false nothing is added; toXmlString always passes true.
     */
    public static void appendElement(Document doc, Element root, String tag, String value,
                                     boolean shouldAppend) {
        if (!shouldAppend) return;
        Element el = doc.createElement(tag);
        el.appendChild(doc.createTextNode(value));
        root.appendChild(el);
    }

    /**
     * Each resource id is resolved in array order, so labels[i] is the text for gender code i.
     */
    public static String[] getGenderLabels(Context context, LabelType labelType) {
        int[] labelIds;
        switch (labelType) {
            case Gender:
                labelIds = genderLabelIds;
                break;
            default:
                labelIds = null;
        }
        String[] labels = new String[labelIds.length];
        for (int i = 0; i < labelIds.length; i++) {
            labels[i] = context.getString(labelIds[i]);
        }
        return labels;
    }

    /**
     * Selects indented or single-line output in toXmlString.
     */
    public final boolean indented;
    /**
     * Insertion order drives serialization order; replacing an existing key keeps its position,
     * while remove-then-put moves it to the end.
     */
    public final LinkedHashMap<String, String> entries;

    /**
     * Builds an instance holding only the default Species and SubjectGuid entries.
     */
    public SubjectInfo() throws IOException, XmlPullParserException {
        this(null);
    }

    public SubjectInfo(String xml) throws IOException, XmlPullParserException {
        this(xml, false);
    }

    public SubjectInfo(String xml, boolean indented) throws IOException, XmlPullParserException {
        this.indented = indented;
        entries = new LinkedHashMap<>();

        if (xml != null) {
            XmlPullParser parser = Xml.newPullParser();
            byte[] xmlBytes = xml.getBytes(Charsets.Utf8);
            // With namespace processing off, tag names match literally and the xmlns attributes
            // written by toXmlString are read as plain attributes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(xmlBytes), "UTF8");
            // Moves to the root start tag, which readSubjectInfo requires to be SubjectInfo.
            parser.nextTag();
            readSubjectInfo(parser);
        }

        // Defaults are added after parsing so parsed values win; an input without a GUID gets a
        // new random one on every construction.
        if (!entries.containsKey("Species")) {
            entries.put("Species", "Human");
        }
        if (!entries.containsKey("SubjectGuid")) {
            entries.put("SubjectGuid", UUID.randomUUID().toString());
        }
    }

    /**
     * Divides weight by height squared, e.g. weight 70 and height 1.75 give 70 / 3.0625 ≈ 22.86;
     * returns -1 when either value is absent, unparsable or not positive.
     */
    public double calculateBmi() {
        double bmi = -1;
        double height = getHeight();
        double weight = getWeight();
        if (height > 0 && weight > 0) {
            try {
                bmi = weight / Math.pow(height, 2);
            } catch (ArithmeticException ignored) {
            }
        }
        return bmi;
    }

    public String getNotes() {
        String notes = entries.get("Notes");
        notes = notes != null ? notes : "";
        return notes;
    }

    /**
     * Returns null when the entry is absent or does not match the yyyy-MM-dd pattern.
     */
    public Calendar getDateOfBirth() {
        String key = "DateOfBirth";
        String dateStr = entries.get(key);
        if (dateStr == null) return null;
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(dateFormat.parse(dateStr));
        }
        catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Joins whichever name parts exist with single spaces; returns an empty string when none are
     * stored.
     */
    public String getFullName() {
        String firstName = entries.get("FirstName");
        String middleName = entries.get("MiddleName");
        String lastName = entries.get("LastName");
        ArrayList<String> fullName = new ArrayList<>();
        if (firstName != null) {
            fullName.add(firstName);
        }
        if (middleName != null) {
            fullName.add(middleName);
        }
        if (lastName != null) {
            fullName.add(lastName);
        }
        return TextUtils.join(" ", fullName);
    }

    public int getGender() {
        String gender = entries.get("Gender");
        // Any value other than Male or Female, including an absent entry, maps to 0.
        return "Male".equals(gender) ? 1 : ("Female".equals(gender) ? 2 : 0);
    }

    /**
     * Returns -1 when the entry is absent or not a number, so callers treat non-positive values as
     * unknown.
     */
    public double getHeight() {
        String heightStr = entries.get("Height");
        double height = -1;
        if (heightStr != null) {
            try {
                height = Double.valueOf(heightStr);
            }
            catch (NumberFormatException e) {
                height = -1;
            }
        }
        return height;
    }

    public String getId() {
        String id = entries.get("ID");
        id = id != null ? id : "";
        return id;
    }

    /**
     * Same -1 sentinel rule as getHeight.
     */
    public double getWeight() {
        String weightStr = entries.get("Weight");
        double weight;
        if (weightStr != null) {
            try {
                weight = Double.valueOf(weightStr);
            }
            catch (NumberFormatException e) {
                weight = -1;
            }
        }
        else {
            weight = -1;
        }
        return weight;
    }

    /**
     * Map equality ignores entry order and the indented flag, but includes SubjectGuid, so two
     * freshly built instances normally differ.
     */
    public boolean sameDataAs(SubjectInfo other) {
        return entries.equals(other.entries);
    }

    /**
     * Whitespace and other non-start events between children are skipped. For each child, the
     * following event decides: text is stored under the tag name and nextTag moves to that child's
     * end tag; a nested start tag is skipped whole; an empty element yields no entry. A repeated
     * tag overwrites the earlier value. The loop stops at the root's end tag.
     */
    public final void readSubjectInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "SubjectInfo");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (parser.next() != XmlPullParser.TEXT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    skipElement(parser);
                }
                continue;
            }
            entries.put(name, parser.getText());
            parser.nextTag();
        }
    }

    /**
     * Tracks nesting depth from the current start tag, e.g. A, B start, B end, A end gives depths
     * 1, 2, 1, 0, leaving the parser on the matching end tag.
     */
    public final void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Builds a DOM with one child element per entry in map order under a root declaring the xsi
     * and xsd namespaces, and writes it without an XML declaration. Returns null after printing
     * the stack trace if building or transforming fails.
     */
    public String toXmlString() {
        String xml = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;

        String defaultCharset = "UTF-8";

        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element root = doc.createElement("SubjectInfo");
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            doc.appendChild(root);

            for (String tag : entries.keySet()) {
                appendElement(doc, root, tag, entries.get(tag), true);
            }

            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer t = tfactory.newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, indented ? "yes" : "no");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, defaultCharset);

            t.setOutputProperties(outFormat);
            // Only the root element is passed as the source.
            DOMSource domSource = new DOMSource(doc.getDocumentElement());

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(os);
            t.transform(domSource, result);

            // Decodes the bytes with the platform default charset.
            xml = os.toString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * A null or empty value just removes the entry.
     */
    public void setNotes(String notes) {
        String key = "Notes";
        entries.remove(key);
        if (!TextUtils.isEmpty(notes)) {
            entries.put(key, notes);
        }
    }

    public void setDateOfBirth(Calendar date) {
        String key = "DateOfBirth";
        entries.remove(key);
        if (date == null) return;
        // Stores the day in yyyy-MM-dd form; a null date only removes the entry.
        String dateStr = dateFormat.format(new Date(date.getTimeInMillis()));
        entries.put(key, dateStr);
    }

    /**
     * All three name keys are cleared first, so parts absent from the new value do not linger.
     */
    public void setFullName(String fullName) {
        String firstKey = "FirstName";
        String middleKey = "MiddleName";
        String lastKey = "LastName";

        entries.remove(firstKey);
        entries.remove(middleKey);
        entries.remove(lastKey);

        if (TextUtils.isEmpty(fullName)) return;

        // Last-name-first form, e.g. "Smith, John Paul" gives LastName Smith, FirstName John and
        // MiddleName Paul.
        if (fullName.contains(",")) {
            String[] names = fullName.split(",");
            if (names.length > 0) {
                entries.put(lastKey, names[0]);
            }
            if (names.length > 1) {
                String[] firstMiddle = names[1].trim().split(" ");
                if (firstMiddle.length > 0) {
                    entries.put(firstKey, firstMiddle[0]);
                }
                if (firstMiddle.length > 1) {
                    String[] middleNames = Arrays.copyOfRange(firstMiddle, 1, firstMiddle.length);
                    entries.put(middleKey, TextUtils.join(" ", middleNames));
                }
            }
        }
        else {
            // Space-separated form: the last word is the last name and the first word the first
            // name, e.g. "John Paul Smith" gives John, Paul, Smith; a single word sets only
            // LastName.
            String[] names = fullName.split(" ");
            if (names.length > 0) {
                entries.put(lastKey, names[names.length - 1]);
            }
            if (names.length > 1) {
                entries.put(firstKey, names[0]);
            }
            if (names.length > 2) {
                String[] middleNames = Arrays.copyOfRange(names, 1, names.length - 1);
                entries.put(middleKey, TextUtils.join(" ", middleNames));
            }
        }
    }

    public void setGender(int gender) {
        String key = "Gender";
        entries.remove(key);
        // Codes other than 1 and 2 leave no Gender entry.
        String val = gender == 1 ? "Male" : ( gender == 2 ? "Female" : null);
        if (val != null) {
            entries.put(key, val);
        }
    }

    public void setHeight(double height) {
        String key = "Height";
        // Always stored, including the -1 sentinel, as the String.valueOf text, e.g. 1.75 becomes
        // "1.75".
        entries.put(key, String.valueOf(height));
    }

    public void setId(String id) {
        String key = "ID";
        entries.remove(key);
        // A null id removes the entry, while an empty string is still stored.
        if (id != null) {
            entries.put(key, id);
        }
    }

    public void setWeight(double weight) {
        String key = "Weight";
        entries.put(key, String.valueOf(weight));
    }

}
