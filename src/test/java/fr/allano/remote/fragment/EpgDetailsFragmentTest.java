package fr.allano.remote.fragment;

import static fr.allano.remote.fragment.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.remote.R;
import fr.allano.remote.database.EpgChannel;
import fr.allano.standins.BboxApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpgDetailsFragmentTest {

    @Test
    public void detailsShowTheProgrammeThenItsSummaryCastAndOtherAirings() throws Exception {
        BboxApiServer.shared();
        EpgChannel programme = new EpgChannel();
        programme.setTitle("Le Journal");
        programme.setName("Canal Un");
        programme.setEpgChannelNumber(101);
        Bundle arguments = new Bundle();
        arguments.putParcelable("epg", programme);
        EpgDetailsFragment details = new EpgDetailsFragment();
        details.setArguments(arguments);

        View page = Screens.show(details).findViewById(R.id.details_pager);
        waitUntil(() -> page.findViewById(R.id.description) != null
                && ((TextView) page.findViewById(R.id.description)).getText().length() > 0);
        TextView summary = page.findViewById(R.id.description);

        assertEquals("Le Journal", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Canal Un", ((TextView) page.findViewById(R.id.channel_name)).getText().toString());
        assertEquals("Les nouvelles du jour.", summary.getText().toString());
        RecyclerView cast = page.findViewById(R.id.character_recycler);
        assertEquals("Anne Martin", Screens.texts(cast, R.id.name).get(0));
        assertEquals("AM", Screens.texts(cast, R.id.initials).get(0));
        // One other airing, in full French date style: "<weekday> <day> <month> <year> à HHhMM"
        String airing = Screens.texts((RecyclerView) page.findViewById(R.id.reschedule_recycler), R.id.reschedule).get(0);
        assertTrue(airing, airing.matches(".+ \\d{4} \u00e0 \\d{2}h\\d{2}"));
    }
}
