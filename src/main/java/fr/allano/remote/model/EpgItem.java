package fr.allano.remote.model;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A settings row: a title, a subtitle, whether the row has a switch ({@code checked}), the
 * switch's state ({@code enabled}), and the row's click and switch listeners.
 */
public class EpgItem {
    private String title;
    private String subtitle;
    private boolean checked;
    private boolean enabled;
    private View.OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public EpgItem(String title, String subtitle, boolean checked, boolean enabled,
                   View.OnClickListener clickListener,
                   CompoundButton.OnCheckedChangeListener checkedListener) {
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.enabled = enabled;
        this.clickListener = clickListener;
        this.checkedListener = checkedListener;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public CompoundButton.OnCheckedChangeListener getCheckedListener() {
        return checkedListener;
    }
}
