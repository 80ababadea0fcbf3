/*
 * Wraps a result string and the list of past measurements from the history request.
 */
package cz.galveto.dsl.entities;

import java.util.ArrayList;

public class HistoryResponse {
    private String result;
    private ArrayList<HistoryEntry> data;

    public String getResult()
    {
        return result;
    }

    public ArrayList<HistoryEntry> getData() { return data; }
}
