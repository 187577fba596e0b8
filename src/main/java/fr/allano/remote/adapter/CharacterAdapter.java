/*
 * Lists people in a RecyclerView as a full name and upper-case initials. Both are built from
 * whichever of first name and last name are non-null and non-empty.
 */
package fr.allano.remote.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import fr.allano.bboxapi.model.Person;
import fr.allano.remote.R;
import fr.allano.remote.view.AvenirNextItalicTextView;
import fr.allano.remote.view.AvenirNextTextView;

import java.util.List;

public class CharacterAdapter extends RecyclerView.Adapter<CharacterAdapter.CharacterViewHolder> {

  private static final String TAG = "CharacterAdapter";
  private List<Person> characters;

  public CharacterAdapter(List<Person> characters) {
    this.characters = characters;
  }

  @Override public CharacterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View characterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_character, parent, false);
    return new CharacterViewHolder(characterView);
  }

  @Override public void onBindViewHolder(CharacterViewHolder holder, int position) {
    Person character = characters.get(position);
    StringBuilder name = new StringBuilder();
    StringBuilder initials = new StringBuilder();

    // Each part adds to both strings only when present. Example: "anne" and "morel" give the name
    // "anne morel" and the initials "AM".
    if (character.getFirstName() != null && !character.getFirstName().isEmpty()) {
      name.append(character.getFirstName());
      initials.append(character.getFirstName().toUpperCase().charAt(0));
    }

    // The space is added even with no first name, so a lone last name "morel" shows as " morel"
    // with initials "M".
    if (character.getLastName() != null && !character.getLastName().isEmpty()) {
      name.append(" ").append(character.getLastName());
      initials.append(character.getLastName().toUpperCase().charAt(0));
    }

    holder.nameView.setText(name.toString());
    // With neither name present, both views get an empty string, which also clears text left by a
    // recycled row.
    holder.initialsView.setText(initials.toString());
  }

  @Override public int getItemCount() {
    return characters.size();
  }

  public static class CharacterViewHolder extends RecyclerView.ViewHolder {
    AvenirNextTextView nameView;
    AvenirNextItalicTextView roleView;
    AvenirNextTextView initialsView;

    public CharacterViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.name);
      roleView = itemView.findViewById(R.id.role);
      initialsView = itemView.findViewById(R.id.initials);
    }
  }
}
