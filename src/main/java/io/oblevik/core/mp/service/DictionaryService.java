/*
 * Contract for listing dictionary codes and contents, fetching one dictionary by name, and finding
 * parameters that reference a dictionary.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.dictionary.Dictionary;

import java.util.List;
import java.util.Set;

public interface DictionaryService {
    List<String> findAllDictionariesCodes();

    Set<Dictionary> findAllDictionaries();

    Dictionary findDictionary(String code);

    List<String> findParametersWhichUsesDictionary(String dictionary);
}
