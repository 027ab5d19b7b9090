/*
 * Builds dictionaries from parameter data: a dictionary is a named set of the level1 values of a
 * parameter's entries. Every lookup is resolved against the current work session id from
 * WorkSessionService, choosing between head rows and rows belonging to that session.
 * findAllDictionaries drops head rows that the session has its own copy of, loads the entries of
 * the parameters that remain and groups them by parameter name. findParametersWhichUsesDictionary
 * searches both input and output levels whose type equals the dictionary name and keeps only
 * non-archived parameters that are head or belong to the current session.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.dao.ParameterView;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryView;
import io.oblevik.core.mp.dao.parameter.level.InputLevelRepository;
import io.oblevik.core.mp.dao.parameter.level.LevelView;
import io.oblevik.core.mp.dao.parameter.level.OutputLevelRepository;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class DictionaryServiceImpl implements DictionaryService {

    private final ParameterManager parameterManager;
    private final ParameterRepository parameterRepository;
    private final InputLevelRepository inputLevelRepository;
    private final OutputLevelRepository outputLevelRepository;
    private final ParameterEntryRepository parameterEntryRepository;
    private final WorkSessionService workSessionService;

    @Override
    public List<String> findAllDictionariesCodes() {
        // The repository can return both a head row and a session row under one name, so
        // distinct() leaves each name once, in first-seen order.
        return parameterRepository.findAllHeadOrInSessionDictionariesNames(workSessionService.getWorkSessionId())
                .stream()
                .map(ParameterView::getName)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Set<Dictionary> findAllDictionaries() {
        WorkSession workSession = workSessionService.getWorkSession(false);
        // When this id is -1 the filter below keeps every row and never consults workSession.
        int workSessionId = workSessionService.getWorkSessionId();

        List<Integer> dictionariesIds = parameterRepository.findAllHeadOrInSessionDictionariesNames(workSessionId)
                .stream()
                .filter(upToDateParameterFilter(workSession, workSessionId))
                .map(param -> param.getId())
                .collect(Collectors.toList());

        HashSet<Dictionary> dictionaries = new HashSet<>();

        // Entries are grouped by parameter name, so any surviving rows sharing a name merge into
        // one value set. For entries (A,"x"), (A,"y") and (B,"x") this yields A {x,y} and B {x}. A
        // dictionary parameter with no entries produces no Dictionary at all.
        parameterEntryRepository.findByParameterIdIn(dictionariesIds).stream()
                .collect(Collectors.groupingBy(ParameterEntryView::getParameterName, Collectors.mapping(ParameterEntryView::getLevel1, Collectors.toSet())))
                .forEach((k, v) -> {
                    dictionaries.add(new Dictionary(k, v));
                });

        return dictionaries;
    }

    /**
     * Keeps a row unless it is a head row whose name the session also holds. For example, with
     * session 5 holding "COLORS", the head COLORS row is dropped and the non-head session row is
     * kept; with id -1 both are kept.
     */
    private Predicate<ParameterView> upToDateParameterFilter(WorkSession workSession, int workSessionId) {
        return parameter -> {
            if (workSessionId == -1) {
                return true;
            } else {
                return !parameter.isHead() || !workSession.parameterInSession(parameter.getName());
            }
        };
    }

    @Override
    public Dictionary findDictionary(String dictionaryName) {
        ParameterDto param = parameterManager.getCurrentParameter(dictionaryName);
        // Returns null both when no current parameter exists under the name and when it exists but
        // is not a dictionary.
        if (param != null && param.isDictionary()) {
            return new Dictionary(dictionaryName, toList(parameterEntryRepository.findByParameterId(param.getId())));
        }
        return null;
    }

    /**
     * Level1 values are collected into a set, so repeated values in the entries appear once.
     */
    private Set<String> toList(List<ParameterEntry> entries) {
        return entries.stream().map(ParameterEntry::getLevel1).collect(Collectors.toSet());
    }

    @Override
    public List<String> findParametersWhichUsesDictionary(String dictionaryName) {
        int workSessionId = workSessionService.getWorkSessionId();

        ArrayList<String> usages = new ArrayList<>();
        // A parameter may use the dictionary on several input and output levels, so names can
        // repeat across the two lists before the distinct step at the end.
        usages.addAll(inputLevelRepository.findAllByType(dictionaryName).stream()
                .filter(view -> isParameterUpToDate(view, workSessionId))
                .map(i -> i.getParameter().getName())
                .collect(Collectors.toList()));
        usages.addAll(outputLevelRepository.findAllByType(dictionaryName).stream()
                .filter(view -> isParameterUpToDate(view, workSessionId))
                .map(o -> o.getParameter().getName())
                .collect(Collectors.toList()));
        return usages.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Archived parameters are always rejected. A head parameter passes whatever the session, while
     * a non-head one passes only when its work session id matches; for example, with current id 7,
     * a non-head parameter from session 5 fails.
     */
    private boolean isParameterUpToDate(LevelView view, int workSessionId) {
        LevelView.ParameterView param = view.getParameter();
        return !param.isArchive() && (param.isHead() || param.getWorkSessionId() == workSessionId);
    }

}
