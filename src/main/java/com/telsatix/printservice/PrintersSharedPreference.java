/*
 * Stores the list of print servers, each with its printers and flags, as one JSON array under a
 * single key in a private SharedPreferences file, using Gson in both directions. Every mutator
 * follows the same cycle: getServers deserializes a fresh list, the method finds the server by
 * comparing address strings, changes or appends an entry, and saveServers writes the whole list
 * back. Readers call getServers the same way, so the objects they return are detached copies, and
 * changing one has no effect until a list containing it is passed to saveServers. Unknown servers
 * and printers read as enabled and not manually added.
 */
package com.telsatix.printservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PrintersSharedPreference {
    private final Context context;

    public PrintersSharedPreference(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the entire stored list with the given one; apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a getServers call right after
     * this sees the new list.
     */
    public void saveServers(List<PrinterServer> servers) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(servers);
        editor.putString(SERVERS, json);
        editor.apply();
    }

    public void addServer(PrinterServer printerServer) {
        List<PrinterServer> items = getServers();
        if (items == null) {
            items = new ArrayList<>();
        }
        // There is no duplicate check: adding a server whose address is already stored leaves two
        // entries, and getServer, setEnableServer, addAddress and removeServer then act on the
        // first of them only.
        items.add(printerServer);
        saveServers(items);
    }

    public void removeServer(PrinterServer server) {
        ArrayList<PrinterServer> items = getServers();
        if (items != null) {
            // Servers are matched by address, not by identity
            Iterator<PrinterServer> iter = items.iterator();
            while (iter.hasNext()) {
                if (iter.next().getAddress().equals(server.getAddress())) {
                    iter.remove();
                    // Stops at the first match, so one call removes at most one entry with that
                    // address; the list is saved even when nothing matched.
                    break;
                }
            }
            saveServers(items);
        }
    }

    public static final String SERVERS = "servers";
    public static final String PREFS_NAME = "printer_servers";

    /**
     * Rebuilds the list from the stored JSON on every call; copying Arrays.asList into a new
     * ArrayList gives a resizable list that callers can append to. With no stored key the result
     * is an empty list.
     */
    public ArrayList<PrinterServer> getServers() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings.contains(SERVERS)) {
            String jsonFavorites = settings.getString(SERVERS, null);
            Gson gson = new Gson();
            PrinterServer[] items = gson.fromJson(jsonFavorites, PrinterServer[].class);

            List<PrinterServer> serverList = Arrays.asList(items);
            return new ArrayList<>(serverList);
        }
        return new ArrayList<>();
    }


    public void addAddress(String address) {
        List<PrinterServer> items = getServers();
        if (items == null) {
            items = new ArrayList<>();
        }
        boolean exist = false;
        // An existing entry keeps its printers and is only switched on and marked manual; only an
        // unknown address creates a new entry, so adding an already discovered address just flips
        // these two flags.
        for (PrinterServer ps : items) {
            if (ps.getAddress().equals(address)) {
                exist = true;
                ps.setEnable(true);
                ps.setManualAdded(true);
                break;
            }
        }
        if (!exist) {
            PrinterServer ps1 = new PrinterServer(address);
            ps1.setEnable(true);
            ps1.setManualAdded(true);
            items.add(ps1);
        }
        saveServers(items);
    }

    /**
     * Records one printer's enabled state under its server and creates whatever is missing: with
     * address A stored but no printer N, printer N is added to A; with A not stored, a new enabled
     * server A holding printer N is appended. Unlike the other lookups, the outer loop does not
     * break, so every stored entry with that address is visited.
     */
    public void setEnablePrinter(String address, String name, boolean enable) {
        List<PrinterServer> items = getServers();
        if (items == null) {
            items = new ArrayList<>();
        }
        boolean exists = false;
        for (PrinterServer ps : items) {
            if (ps.getAddress().equals(address)) {
                List<PrinterServer.Printer> printers = ps.getPrinters();
                for (PrinterServer.Printer printer : printers) {
                    if (printer.getName().equals(name)) {
                        printer.setEnable(enable);
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    PrinterServer.Printer printer1 = new PrinterServer.Printer(name, address);
                    printer1.setEnable(enable);
                    ps.addPrinter(printer1);
                    exists = true;
                }
            }
        }

        // Reached only when no stored server has this address; the new server is always enabled,
        // whatever value enable has, and only its printer gets the requested state.
        if (!exists) {
            PrinterServer ps1 = new PrinterServer(address);
            ps1.setEnable(true);
            items.add(ps1);

            PrinterServer.Printer printer1 = new PrinterServer.Printer(name, address);
            printer1.setEnable(enable);
            ps1.addPrinter(printer1);
        }

        saveServers(items);
    }

    public void setEnableServer(String address, boolean enable) {
        List<PrinterServer> items = getServers();
        if (items == null) {
            items = new ArrayList<>();
        }
        boolean exists = false;
        for (PrinterServer ps : items) {
            if (ps.getAddress().equals(address)) {
                exists = true;
                ps.setEnable(enable);
                break;
            }
        }
        // An unknown address gets a new entry with the requested state, and it is not marked as
        // manually added.
        if (!exists) {
            PrinterServer ps1 = new PrinterServer(address);
            ps1.setEnable(enable);
            items.add(ps1);
        }
        saveServers(items);
    }

    public PrinterServer getServer(String address) {
        List<PrinterServer> servers = getServers();
        if (servers == null) {
            return null;
        }

        for (PrinterServer ps : servers) {
            if (ps.getAddress().equals(address)) {
                return ps;
            }
        }
        return null;
    }

    public boolean getManualAdded(String address) {
        PrinterServer ps = getServer(address);
        // The defaults differ: an address with no stored server counts as not manually added here,
        // while getEnableServer treats it as enabled.
        return ps != null && ps.getManualAdded();
    }

    public boolean getEnableServer(String address) {
        PrinterServer ps = getServer(address);
        return ps == null || ps.getEnable();
    }

    /**
     * Returns the first stored flag for a printer of that name under a server with that address;
     * names are compared only within servers whose address matches.
     */
    public boolean getEnablePrinter(String address, String name) {
        List<PrinterServer> items = getServers();
        if (items == null) {
            return true;
        }
        for (PrinterServer ps : items) {
            if (ps.getAddress().equals(address)) {
                List<PrinterServer.Printer> printers = ps.getPrinters();
                for (PrinterServer.Printer printer : printers) {
                    if (printer.getName().equals(name)) {
                        return printer.getEnable();
                    }
                }
            }
        }
        // Unknown printers are enabled by default
        return true;
    }
}
