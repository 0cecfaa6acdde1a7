package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BiocalQuestion {
    public final String instructions;
    public final String expectedResult;
    public final String[] signalGroups;
    public final UUID guid;

    public BiocalQuestion(UUID guid, String instructions, String expectedResult, String[] signalGroups) {
        this.instructions = instructions;
        this.expectedResult = expectedResult;
        this.signalGroups = signalGroups;
        this.guid = guid;
    }

    /**
     * Serializes the question to JSON bytes that fit within {@code size} bytes. Only the
     * instructions field (e) is truncated, ending with "...".
     * <p/>
     * Each step removes half of the difference between the message size and the
     * maximum size from the instructions, until the message fits.
     *
     * @return A byte array with a truncated version of instructions
     */
    public byte[] toTruncatedBytes(int size) {
        // null forces at least one pass through the loop.
        byte[] msgBuffer = null;
        int truncation = 0;
        JSONObject question = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            // guid must be non-null here. A JSONException in this block is only logged.
            data.put("g", guid.toString());
            question.put("t", 1);
            question.put("d", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        while (msgBuffer == null || msgBuffer.length > size) {
            String instructionsStripped;
            try {
                // truncation counts characters while size counts bytes, and "..." adds three
                // characters back, so a step can shorten the buffer by more or less than planned.
                instructionsStripped = truncation > 0 ? instructions.substring(0, instructions.length() - truncation) + "..." : instructions;
                data.put("e", instructionsStripped);
                msgBuffer = question.toString().getBytes(Charsets.Utf8);
            } catch (JSONException e) {
                return new byte[0];
            }

            // Number of chars to remove for the next iteration is half of
            // difference between the buffer and size
            int nextStep = (int) Math.ceil((msgBuffer.length - size) / 2.0);

            if (nextStep == 0 || truncation >= instructions.length()) {
                // Nothing more to remove
                break;
            }
            truncation = Math.min(truncation + nextStep, instructions.length());
        }

        return msgBuffer;
    }

        @Override
        public String toString() {
            return "BiocalQuestion{" +
                    "instructions='" + instructions + '\'' +
                    ", expectedResult='" + expectedResult + '\'' +
                    ", guid=" + guid +
                    ", signalGroups=" + Arrays.toString(signalGroups) +
                    '}';
        }

        public static class QuestionBuilder {
            public String instructions;

            public String expectedResult;

            public final List<String> signalGroups;

            public UUID guid;

            public QuestionBuilder() {
                signalGroups = new ArrayList<>();
                reset();
            }

            public BiocalQuestion build() {
                // toArray copies into a new array, so later addSignalGroup calls do not change
                // questions already built.
                return new BiocalQuestion(guid, instructions, expectedResult, signalGroups.toArray(new String[0]));
            }

            public void reset() {
                // guid stays null until setGuid; toTruncatedBytes calls guid.toString() and fails
                // on a question built without it.
                guid = null;
                expectedResult = "";
                instructions = "";
                signalGroups.clear();
            }

            public QuestionBuilder setInstructions(String instructions) {
                this.instructions = instructions;
                return this;
            }

            public QuestionBuilder setExpectedResult(String expectedResult) {
                this.expectedResult = expectedResult;
                return this;
            }

            public QuestionBuilder addSignalGroup(String signalGroup) {
                signalGroups.add(signalGroup);
                return this;
            }

            public QuestionBuilder setGuid(UUID guid) {
                this.guid = guid;
                return this;
            }
        }
    }
