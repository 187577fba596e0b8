/*
 * Maps each known device maker to a list of MAC address prefixes, each written as three lowercase
 * hex octets joined by colons; the catch-all unknown constant has no list. Each list is built by a
 * static factory method when the enum initializes. getMacAddresses then hands back that same list.
 */
package fr.allano.remote.device;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Manufacturer} enumeration. Each manufacturer holds the MAC address prefixes seen on its
 * devices.
 */
public enum Manufacturer {
  arcadyan(arcadyanAddresses()),
  asus(asusAddresses()),
  nvidia(nvidiaAddresses()),
  freebox(freeboxAddresses()),
  /**
   * unknown holds a null list, so callers must check for null before iterating.
   */
  unknown(null);

  private List<String> macAddresses;

  Manufacturer(List<String> macAddresses) {
    this.macAddresses = macAddresses;
  }

  /**
   * Returns the stored list itself, which is mutable; changes a caller makes stay visible to every
   * later caller.
   */
  public List<String> getMacAddresses() {
    return macAddresses;
  }

  @Override
  public String toString() {
    // Prints the prefix list, or null for unknown.
    return "ManufacturerDevice{" + "mac='" + macAddresses + '\'' + '}';
  }

  /**
   * Each call builds a new list. The prefixes are lowercase, so a MAC written as
   * "68:A3:78:01:02:03" needs lowercasing before it will start with "68:a3:78".
   */
  public static List<String> freeboxAddresses() {
    List<String> macFreebox = new ArrayList<>();
    macFreebox.add("68:a3:78");
    macFreebox.add("14:0c:76");
    macFreebox.add("00:24:d4");
    macFreebox.add("f4:ca:e5");
    macFreebox.add("00:07:cb");
    return macFreebox;
  }

  public static List<String> nvidiaAddresses() {
    List<String> macNvidia = new ArrayList<>();
    macNvidia.add("00:04:4b");

    return macNvidia;
  }

  public static List<String> asusAddresses() {
    List<String> macAsus = new ArrayList<>();
    // ASUS Mac prefixes
    macAsus.add("08:62:66");
    macAsus.add("90:e6:ba");
    macAsus.add("bc:ae:c5");
    macAsus.add("10:bf:48");
    macAsus.add("14:dd:a9");
    macAsus.add("08:62:66");
    macAsus.add("ac:9e:17");
    macAsus.add("f0:79:59");
    macAsus.add("54:a0:50");
    macAsus.add("10:c3:7b");
    macAsus.add("78:24:af");
    macAsus.add("d8:50:e6");
    macAsus.add("74:d0:2b");
    macAsus.add("9c:5c:8e");
    macAsus.add("2c:56:dc");

    return macAsus;
  }

  public static List<String> arcadyanAddresses() {
    List<String> macArcadyan = new ArrayList<>();
    // Arcadyan part of Mac Address
    macArcadyan.add("9c:80:df");
    macArcadyan.add("00:1d:19");
    macArcadyan.add("88:25:2c");
    macArcadyan.add("18:83:bf");
    macArcadyan.add("00:1a:2a");
    macArcadyan.add("d4:63:fe");
    macArcadyan.add("50:7e:5d");
    macArcadyan.add("84:9c:a6");
    macArcadyan.add("1c:c6:3c");
    macArcadyan.add("4c:09:d4");
    macArcadyan.add("74:31:70");
    macArcadyan.add("a8:d3:f7");
    macArcadyan.add("7c:4f:b5");
    macArcadyan.add("00:12:bf");
    macArcadyan.add("00:23:08");
    macArcadyan.add("88:03:55");
    macArcadyan.add("5c:dc:96");
    macArcadyan.add("00:26:4d");
    macArcadyan.add("d0:05:2a");

    return macArcadyan;
  }
}
