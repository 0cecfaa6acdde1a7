/*
 * Turns gzip-compressed XML into procedures, each made of a name and ordered steps. parse
 * decompresses the bytes to UTF-8 text, and parseProcedures walks the XML with a pull parser. A
 * stack of open element names decides where each piece of text goes. A QuestionBuilder collects
 * one step's fields between Step tags, and the finished steps are grouped into a Procedure at each
 * Procedure end tag. filterSignals separately selects sensors whose main type matches a list of
 * group names.
 */
package unnamed;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Procedure {

    /**
     * Null input raises an IOException; bytes without a gzip header also fail with an IOException
     * from GZIPInputStream.
     */
    public static Procedure[] parse(byte[] procedureBytes) throws IOException, XmlPullParserException {

        byte[] bs = procedureBytes;

        if(bs == null) {
            throw new IOException("Input bytes were null");
        }

        GZIPInputStream inputstream = new GZIPInputStream(new ByteArrayInputStream(bs));
        String text = ByteUtils.readText(inputstream, Charsets.Utf8);
        Procedure[] mProcedures = parseProcedures(text);
        return mProcedures;
    }

    public static Procedure[] parseProcedures( String textXml) throws XmlPullParserException
    {
        XmlPullParser parser;
        BiocalQuestion question;
        ArrayList<Procedure> procedures;

        procedures = new ArrayList();
        ArrayList<BiocalQuestion> steps = new ArrayList();
        parser = Xml.newPullParser();

        try {
            byte[] bytes = textXml.getBytes(Charsets.Utf8);
            // The top of the stack is the innermost open element, and text events are routed by
            // its name.
            Stack tagStack = new Stack();
            // Holds the most recent Name text seen anywhere, so each Procedure takes the last Name
            // read before its end tag.
            String nxt = null;
            int mEventType;

            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            InputStream in_s = new ByteArrayInputStream(bytes);
            parser.setInput(in_s, "UTF-8");
            parser.nextTag();
            // Any root element other than Procedures ends parsing with an XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, "Procedures");
            mEventType = parser.getEventType();
            BiocalQuestion.QuestionBuilder questionBuilder = new BiocalQuestion.QuestionBuilder();

            while(mEventType != XmlPullParser.END_DOCUMENT) {
                switch(mEventType) {
                    case XmlPullParser.START_TAG:
                        tagStack.push(parser.getName());

                        if(((String)tagStack.peek()).equals("Step")) {
                            // Each step starts from a clean builder, so no field carries over from
                            // the previous step.
                            questionBuilder.reset();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String curTag = (String)tagStack.pop();

                        if (curTag.equals("Procedure")) {
                            // The collected steps are copied into an array, then the list is
                            // cleared for the next procedure.
                            procedures.add(new Procedure(nxt, (BiocalQuestion[])steps.toArray(new BiocalQuestion[0])));
                            steps.clear();
                        } else if (curTag.equals("Step")) {
                            question = questionBuilder.build();
                            steps.add(question);
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Text inside elements other than these five, such as whitespace between
                        // tags, is ignored.
                        if (((String)tagStack.peek()).equals("Name")) {
                            nxt = parser.getText();
                        } else if (((String)tagStack.peek()).equals("ID")) {
                            // A malformed ID makes UUID.fromString throw IllegalArgumentException,
                            // which is not caught here.
                            UUID uuid = UUID.fromString(parser.getText());
                            questionBuilder.setGuid(uuid);
                        } else if (((String)tagStack.peek()).equals("Action")) {
                            questionBuilder.setInstructions(parser.getText());
                        } else if (((String)tagStack.peek()).equals("Result")) {
                            questionBuilder.setExpectedResult(parser.getText());
                        } else if(((String)tagStack.peek()).equals("Channel"))
                            questionBuilder.addSignalGroup(parser.getText());

                        break;
                    default:
                        break;
                }

                mEventType = parser.next();
            }
        } catch (IOException e) {
            // The read error is printed and swallowed, and the procedures completed so far are
            // still returned.
            e.printStackTrace();
        }

        return (Procedure[])procedures.toArray(new Procedure[0]);
    }

    public final String name;
    public final BiocalQuestion[] steps;

    public Procedure(String name, BiocalQuestion[] steps) {
        this.name = name;
        this.steps = steps;
    }

    // Some group names stand for several signal types; any other group matches a signal's main type directly.
    public static Sensor[] filterSignals(Sensor[] inputSignals, String[] groups)
    {
        // The HashSet keeps a signal once even when several groups match it; the order of the
        // returned array is not defined.
        Set<Sensor> resultSignalsHash = new HashSet();

        // Example: groups {"Airflow"} keep signals whose main type is Resp.Pressure or ResmedCpap,
        // while group "Resp.Pressure" keeps only the Resp.Pressure ones through the direct match.
        for(String group : groups) {
            for(Sensor signal : inputSignals) {
                String mainType = signal.getRange().getMainType();

                if("Audio".equals(group)) {
                    if("Snore.Envelope".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    }
                } else if("RIP".equals(group)) {
                    if("Resp.Movement".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    } else if("Resp.RIPRaw".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    }
                } else if("Airflow".equals(group)) {
                    if("Resp.Pressure".equals(mainType) || "ResmedCpap".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    }
                } else if("EMG".equals(group)) {
                    if("EMG.Submental".equals(mainType) || "EMG.Masseter".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    }
                } else if("PLM".equals(group)) {
                    if("EMG.Tibialis".equals(mainType)) {
                        resultSignalsHash.add(signal);
                    }
                } else if(group.equals(mainType)) {
                    resultSignalsHash.add(signal);
                }
            }
        }

        return (Sensor[])resultSignalsHash.toArray(new Sensor[resultSignalsHash.size()]);
    }

    public BiocalQuestion[] getSteps() {
        return steps;
    }

    public String getName() {
        return name;
    }
}
