package unnamed;

import android.content.Context;

import com.talrorex.mobile.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The bundled biocal procedures the biocal tab falls back to when the recorder has no BIOCAL.GZ. */
@RunWith(RobolectricTestRunner.class)
public class ProcedureTest {
    @Test
    public void fallbackProceduresEachKeepTheirOwnSteps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String xml = ByteUtils.readText(context.getResources().openRawResource(R.raw.biocal), Charsets.Utf8);

        Procedure[] procedures = Procedure.parseProcedures(xml);

        assertEquals(2, procedures.length);
        assertEquals("Recommended Bio Calibration Steps [AASM 2017]", procedures[0].getName());
        assertEquals(9, procedures[0].getSteps().length);
        assertEquals(3, procedures[1].getSteps().length);
        BiocalQuestion first = procedures[1].getSteps()[0];
        assertEquals("Eyes closed for 30 seconds", first.instructions);
        assertEquals("Alpha rhythm in the occipital EEG", first.expectedResult);
        assertEquals(2, procedures[0].getSteps()[0].signalGroups.length);
    }
}
