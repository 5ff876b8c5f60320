/*
 * Stores the whole server list, with its printers and flags, as one JSON string under a single key
 * in the printer_servers preferences, using Gson. Every change method reads the full list with
 * getServers(), edits the copy, and writes it back with saveServers(). Servers are matched by
 * address and printers by name within a server. The getters return enabled when nothing is saved
 * and not manually added when the server is unknown.
 */
package com.dalvevan.printservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PrintersSharedPreference {

    public static final String PREFS_NAME = "printer_servers";
    public static final String SERVERS = "servers";

    private final Context context;

    public PrintersSharedPreference(Context context) {
        this.context = context;
    }

    public void saveServers(List<PrinterServer> printerServers) {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String jsonServers = gson.toJson(printerServers);

        editor.putString(SERVERS, jsonServers);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getServers() call made right afterwards already sees the new list.
        editor.apply();
    }

    public void addServer(PrinterServer printerServer) {

        List<PrinterServer> servers = getServers();
        if (servers == null)
            servers = new ArrayList<>();

        servers.add(printerServer);

        saveServers(servers);
    }

    public void removeServer(PrinterServer printerServer) {

        List<PrinterServer> servers = getServers();
        if (servers == null)
            return;

        Iterator<PrinterServer> iter = servers.iterator();
        while (iter.hasNext()) {
            PrinterServer server = iter.next();
            if (server.getAddress().equals(printerServer.getAddress())) {
                iter.remove();
                // Only the first server with a matching address is removed.
                break;
            }
        }

        saveServers(servers);
    }

    public ArrayList<PrinterServer> getServers() {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        ArrayList<PrinterServer> list;

        if (settings.contains(SERVERS)) {

            String jsonServers = settings.getString(SERVERS, null);

            Gson gson = new Gson();

            PrinterServer[] serverItems = gson.fromJson(jsonServers, PrinterServer[].class);

            List<PrinterServer> servers = Arrays.asList(serverItems);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to let
            // callers add and remove entries.
            servers = new ArrayList<>(servers);
            list = (ArrayList<PrinterServer>) servers;

        } else
            list = new ArrayList<>();

        return list;
    }

    /**
     * Marks an address as manually added and enabled, reusing an existing entry with that address
     * instead of adding a duplicate.
     */
    public void addAddress(String address) {

        List<PrinterServer> servers = getServers();
        if (servers == null)
            servers = new ArrayList<>();

        boolean find = false;
        for (PrinterServer printerServer : servers) {
            if (printerServer.getAddress().equals(address)) {
                printerServer.setEnable(true);
                printerServer.setManualAdded(true);
                find = true;
                break;
            }
        }

        if (!find) {
            PrinterServer printerServer = new PrinterServer(address);
            printerServer.setEnable(true);
            printerServer.setManualAdded(true);
            servers.add(printerServer);
        }

        saveServers(servers);
    }

    /**
     * Adds the printer under its server when the name is not yet saved. If no server has the
     * address, a new server is created, enabled, and holding just this printer. For example,
     * disabling printer "P" on an unknown address saves an enabled server with one disabled
     * printer.
     */
    public void setEnablePrinter(String address, String name, boolean enable) {

        List<PrinterServer> servers = getServers();
        if (servers == null)
            servers = new ArrayList<>();

        boolean find = false;
        for (PrinterServer printerServer : servers) {
            if (printerServer.getAddress().equals(address)) {
                for (PrinterServer.DirectPrinter printer : printerServer.getPrinters()) {
                    if (printer.getName().equals(name)) {
                        printer.setEnable(enable);
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    PrinterServer.DirectPrinter printer = new PrinterServer.DirectPrinter(name, address);
                    printer.setEnable(enable);
                    printerServer.addPrinter(printer);
                    find = true;
                }
            }
        }

        if (!find) {
            PrinterServer printerServer = new PrinterServer(address);
            printerServer.setEnable(true);
            servers.add(printerServer);

            PrinterServer.DirectPrinter printer = new PrinterServer.DirectPrinter(name, address);
            printer.setEnable(enable);
            printerServer.addPrinter(printer);
        }

        saveServers(servers);
    }

    public void setEnableServer(String address, boolean enable) {

        List<PrinterServer> servers = getServers();
        if (servers == null)
            servers = new ArrayList<>();

        boolean find = false;
        for (PrinterServer printerServer : servers) {
            if (printerServer.getAddress().equals(address)) {
                printerServer.setEnable(enable);
                find = true;
                break;
            }
        }

        // An address with no saved entry gets a new server record, so the choice persists even for
        // servers that were never saved before.
        if (!find) {
            PrinterServer printerServer = new PrinterServer(address);
            printerServer.setEnable(enable);
            servers.add(printerServer);
        }

        saveServers(servers);
    }

    public PrinterServer getServer(String address) {
        List<PrinterServer> servers = getServers();
        if (servers != null) {
            for (PrinterServer server : servers) {
                if (server.getAddress().equals(address))
                    return server;
            }
        }
        return null;
    }

    public boolean getManualAdded(String address) {
        PrinterServer server = getServer(address);
        return server != null && server.getManualAdded();
    }

    public boolean getEnableServer(String address) {

        PrinterServer server = getServer(address);
        // An unknown address counts as enabled, so servers default to enabled until the user turns
        // them off.
        return server == null || server.getEnable();
    }

    public boolean getEnablePrinter(String address, String name) {
        // Stays true when the server or printer is not found, so printers also default to enabled.
        boolean enable = true;
        List<PrinterServer> servers = getServers();
        if (servers != null) {
            for (PrinterServer printerServer : servers) {
                if (printerServer.getAddress().equals(address)) {
                    for (PrinterServer.DirectPrinter printer : printerServer.getPrinters()) {
                        if (printer.getName().equals(name)) {
                            return printer.getEnable();
                        }
                    }
                }
            }
        }
        return enable;
    }

}
