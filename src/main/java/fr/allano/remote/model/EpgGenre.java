package fr.allano.remote.model;

/**
 * A genre of the programme guide (a key of epg_genre.json) and the number of programmes found in
 * it. Genres sort by name.
 */
public class EpgGenre implements Comparable<EpgGenre> {

  private final String name;
  private int result;

  public EpgGenre(String name, int result) {
    this.name = name;
    this.result = result;
  }

  public String getName() {
    return name;
  }

  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  public void increment() {
    result++;
  }

  @Override
  public int compareTo(EpgGenre other) {
    return name.compareToIgnoreCase(other.name);
  }
}
