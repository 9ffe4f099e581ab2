/*
 * The constructor reads the whole asset once and fills both collections. States are keyed by their
 * country's id, so getStatesForCountry takes a country Location's id. For example, with lines A,
 * tab B, C: country A has id 1 and state B with id 2, and C has id 3 and no states.
 */
package com.evletia.mobius.cloud;

import com.c2.comm.Comm;
import com.c2.comm.utilities.List;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Countries and their states from assets/locations.txt: one country a line, each followed by its
 * states indented with a tab. A location's id is its line number.
 */
public class Locations {
    private final List<Location> countries = new List<>();
    private final Hashtable<Integer, List<Location>> states = new Hashtable<>();

    public Locations() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Comm.context().getAssets().open("locations.txt"), "UTF-8"))) {
            List<Location> current = null;
            String line;
            int id = 0;
            // id counts every line, states included, so ids are unique across countries and states
            // together.
            while ((line = reader.readLine()) != null) {
                id++;
                if (line.startsWith("\t")) {
                    // The file must begin with a country line, because current stays null until
                    // one is read.
                    current.add(new Location(line.trim(), id));
                } else {
                    countries.add(new Location(line, id));
                    states.put(id, current = new List<>());
                }
            }
        } catch (IOException e) {
            // A read failure keeps whatever was parsed so far, possibly nothing.
            e.printStackTrace();
        }
    }

    public List<Location> getCountries() {
        return countries;
    }

    public Location getCountry(String name) {
        return countries.find(country -> country.getLocation().equals(name));
    }

    public List<Location> getStatesForCountry(int woeid) {
        List<Location> list = states.get(woeid);
        // An unknown id gives an empty list, never null.
        return list != null ? list : new List<>();
    }
}
