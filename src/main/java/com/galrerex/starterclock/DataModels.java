/*
 * Keeps a starter list and an Osport list as static in-memory lists shared by every caller, and
 * moves the starter list to and from a semicolon-separated text file in a folder on external
 * storage. Loading reads the file line by line, turns each line into a StarterData entry through
 * fromStringLine, and sorts the list with StarterDataSort. Saving writes each entry's getRowCSV
 * text back to the same file, one per line.
 */
package com.galrerex.starterclock;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataModels {
    /**
     * Filled by fromStringLine and AddToStartList, cleared by loadStartListFromfile when the file
     * exists, and written out by saveToFile.
     */
    public static List<StarterData> startersList = new ArrayList<>();
    public static List<OsportData> osportList = new ArrayList<>();
    public static final String STARTFOLDER = "galrerex_sclock";
    public static final String STARTFILE = "sime_start_list.txt";
    public static final String TMPSTARTFILE = "list_temp";
    public static final String STARTFILE_FOLDER = "galrerex_sclocksime_start_list.txt";

    /**
     * Appends one parsed entry to startersList. For example,
     * "12;Anna;Rossi;1990;Club;M35;10:02:00" has seven fields, so it yields number 12, start
     * "10:02:00" and status "0"; fields after the eighth are ignored.
     */
    public static void fromStringLine (String nLine) {
        String[] nArray = nLine.split(";");
        // Only lines with at least seven semicolon-separated fields and a numeric first field are
        // kept; other lines are dropped without notice.
        if (nArray.length > 6) {
            int sno = 0;
            String snome = "";
            String scognome = "";
            String sanno = "";
            String ssocieta = "";
            String scat = "";
            String spartenza = "00:00:00";
            String status = "0";

            // The line is already known to have at least seven fields, so only the eighth field
            // (status) is optional and keeps its "0" default when absent.
            try {
                if (nArray.length >= 1) {
                    sno = Integer.parseInt(nArray[0]);
                }
                if (nArray.length >= 2) {
                    snome = nArray[1];
                }
                if (nArray.length >= 3) {
                    scognome = nArray[2];
                }
                if (nArray.length >= 4) {
                    sanno = nArray[3];
                }
                if (nArray.length >= 5) {
                    ssocieta = nArray[4];
                }
                if (nArray.length >= 6) {
                    scat = nArray[5];
                }
                if (nArray.length >= 7) {
                    spartenza = nArray[6];
                }
                if (nArray.length >= 8) {
                    status = nArray[7];
                }

                startersList.add(new StarterData(sno, snome, scognome, sanno, ssocieta,scat,spartenza, status));
            } catch (NumberFormatException e) { }
        }
    }

    /**
     * An empty number adds nothing yet still returns true; a null or non-numeric number makes
     * parseInt throw NumberFormatException to the caller.
     */
    public static boolean AddToStartList (String snNo, String snName, String snSname,
                  String snAno, String scompany, String sCategory, String snDate, String sstatus) {

        if (!"".equals(snNo)) {
            int no = Integer.parseInt(snNo);
            startersList.add(new StarterData(no, snName, snSname, snAno, scompany, sCategory, snDate, sstatus));
        }
        return true;
    }

    public static boolean AddToOsportList (String ssName, String ssDate, String ssURL) {
        osportList.add(new OsportData(ssName, ssDate, ssURL));
        return true;
    }

    /**
     * Returns true only when the file exists and at least one valid line was parsed. A missing
     * file leaves the current list untouched.
     */
    public static boolean loadStartListFromfile() {
        File startFolder = new File(Environment.getExternalStorageDirectory() + File.separator + STARTFOLDER );
        File startfile = new File(startFolder, DataModels.STARTFILE);

        if (startfile.exists() == true) {
            DataModels.startersList.clear();
            try (BufferedReader inputFile = new BufferedReader(new FileReader(startfile))) {
                String sLine = "";

                while (true) {
                    sLine = inputFile.readLine();
                    if (sLine == null) {
                        break;
                    }

                    DataModels.fromStringLine(sLine);
                }

                // A file with no valid lines leaves the list empty, because it was cleared before
                // reading, and returns false.
                if (DataModels.startersList.size() > 0) {
                    Collections.sort(DataModels.startersList, new StarterDataSort());
                    return true;
                }
                return false;
            } catch (IOException ex) {
                // Lines parsed before a read error stay in the list.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * An empty list returns false without touching the file, so an existing file is never
     * overwritten with nothing.
     */
    public static boolean saveToFile() {
        if (startersList.size() > 0) {
            File startFolder = new File(Environment.getExternalStorageDirectory() + File.separator + DataModels.STARTFOLDER );
            boolean success = true;
            if (!startFolder.exists()) {
                success = startFolder.mkdirs();
            }

            // The folder must exist, or be created, and be writable; otherwise the method falls
            // through to false.
            if(success && startFolder.canWrite()) {
                File tmpOut = new File(startFolder.getAbsolutePath(), DataModels.STARTFILE);
                try {
                    // Passing false to FileWriter replaces the file's previous contents instead of
                    // appending to them.
                    FileWriter out = new FileWriter(tmpOut, false);

                    for (int i = 0; i < DataModels.startersList.size(); i++) {
                        StarterData snewData = DataModels.startersList.get(i);
                        out.write(snewData.getRowCSV() + "\n");
                    }

                    out.flush();
                    out.close();
                    return true;
                } catch (IOException el) {
                    el.printStackTrace();
                }
            }
        }

        return false;
    }
}
