package common.search.pipe;

import common.search.SearchData;

/**
 * One single station of the search pipe
 */
public interface SearchPipeStation
{
    /**
     * Method that is called to handle the query
     * @param words words in the query
     * @param result the instance where data is stored
     * @return the query minus the words used
     */
    public String handle(String words, SearchData result);
}
