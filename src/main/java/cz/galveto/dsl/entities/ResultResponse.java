/*
 * Pairs a result string with its ResultData payload, both exposed read-only.
 */
package cz.galveto.dsl.entities;

public class ResultResponse
{
    private String result;
    private ResultData data;

    public String getResult()
    {
        return result;
    }

    public ResultData getData()
    {
        return data;
    }
}
