/*
 * Turns a request that names a document class or document set, plus index filter values, into one
 * of three destinations: the file view of the single match, a list of matches, or the welcome
 * page. execute first normalises the "name" parameter and every "indices[...]" parameter name,
 * collecting index names in order and their submitted values in a map. A class search resolves
 * those names to the class's indexes. A set search adds the set's own index names, maps each set
 * index to the class indexes it connects to, and searches with criteria built by
 * prepareLinkIndexes. When file authorization is on, read rights are checked before searching, and
 * the total hit count picks the forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa typu Action do przekazywania u¿ytkownika miêdzy akcjami w zale¿noœci od
 * iloœci znalezionych dokumentów opartych o dostarczane klasy lub zestawy
 * wskazuj¹c pierwszy z nich.
 */
public class GotoAction extends Action {
    private static final Logger log = LoggerFactory.getLogger(GotoAction.class);

    /**
     * 
     * @param mapping o aktualnym mapowaniu
     * @param form danych z formularza
     * @param request
     * @param response
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Used only to produce the localized no-rights message.
        I18N oMessage = new I18N(request);
        // username
        HttpSession session = request.getSession(false);
        // The user name feeds the rights checks and the set search; it is read from an existing
        // session.
        String sUserName = (String) session.getAttribute("username");
        // When false, both branches skip the rights check and treat rights as 0, which means
        // granted.
        boolean auth = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        // pobranie nazwy klasy lub zestawu z formularza
        String sSearchType = request.getParameter("search");
        // nazwa klasy lub zestawu dokumentów
        String sSearchObject = request.getParameter("name");
        // id indesów przekazywane z formularza
        String sSearchIndexId = request.getParameter("indices");
        int i, j, z; // zmienna porz¹dkowa wykorzystaywana w pêtli
        // Reused first for raw parameter names and later for the submitted value of each index.
        String sSearchObjectValue = "";
        // tablica indexów( indexy ³¹cz¹ce klasy w zestawach oraz wszystkie
        // indexy dla klasy
        // w wyniku wyszukiwania dokumentów
        ArrayList alShowIndecies = new ArrayList();
        // id obiektu (klasy lub zestawu)
        String sObjId = null;
        // tablica zwróconych przez wyszukiwanie dokumentów
        ArrayList alDocuments = null;

        // tablica indecisów z formularza
        Vector<String> vIndices = new Vector<String>();
        // przekazywane z repozytorium indeksu oraz ich wartoœci
        HashMap<String, HashMap> hmDocIndecis = new HashMap<String, HashMap>();
        // parametry zapytania po poszczególnych indexach
        HashMap<String, String> hmParamIndecis = new HashMap<String, String>();
        // Replaces each of twelve listed characters with a Polish letter so the name can match
        // stored class or set names; the replacements are char-for-char, so the length and loop
        // bound never change, and an empty name skips the loop.
        for (int k = 0; k < sSearchObject.length(); k++) {
            sSearchObject = sSearchObject.replace('³', 'ł');
            sSearchObject = sSearchObject.replace('¹', 'ą');
            sSearchObject = sSearchObject.replace('ê', 'ę');
            sSearchObject = sSearchObject.replace('ñ', 'ń');
            sSearchObject = sSearchObject.replace('æ', 'ć');
            sSearchObject = sSearchObject.replace('¿', 'ż');

            sSearchObject = sSearchObject.replace('¥', 'Ą');
            sSearchObject = sSearchObject.replace('£', 'Ł');
            sSearchObject = sSearchObject.replace('Ê', 'Ę');
            sSearchObject = sSearchObject.replace('Æ', 'Ć');
            sSearchObject = sSearchObject.replace('Ñ', 'Ń');
            sSearchObject = sSearchObject.replace('¯', 'Ż');
        }

        // pobranie parametrów zapytania z formularza
        Map<String, String[]> mParameterMap = request.getParameterMap();
        // Only parameters whose name starts with "indices[" are used; the index name is the text
        // between the first '[' and the first ']'.
        Object[] obj = mParameterMap.keySet().toArray();
        for (i = 0; i < obj.length; i++) {
            sSearchObjectValue = (String) obj[i];
            // sprawdzenie czy nazwa parametru rozpoczyna się od "indices["
            if (sSearchObjectValue.startsWith("indices[")) {
                // sprawdzenie nazwy indexu
                int iPos = sSearchObjectValue.indexOf('[');
                // Example: "indices[Kwota]" gives iPos 7 and iEnd 13, so substring(8, 13) is
                // "Kwota"; a name containing ']' is cut at its first ']'.
                int iEnd = sSearchObjectValue.indexOf(']');
                String sIndex = sSearchObjectValue.substring(iPos + 1, iEnd);
                // Backslashes become forward slashes before the same letter mapping as the name,
                // so the stored index names can be matched.
                sIndex = sIndex.replace('\\', '/');
                sIndex = sIndex.replace('³', 'ł');
                sIndex = sIndex.replace('¹', 'ą');
                sIndex = sIndex.replace('ê', 'ę');
                sIndex = sIndex.replace('ñ', 'ń');
                sIndex = sIndex.replace('æ', 'ć');
                sIndex = sIndex.replace('¿', 'ż');

                sIndex = sIndex.replace('¥', 'Ą');
                sIndex = sIndex.replace('£', 'Ł');
                sIndex = sIndex.replace('Ê', 'Ę');
                sIndex = sIndex.replace('Æ', 'Ć');
                sIndex = sIndex.replace('Ñ', 'Ń');
                sIndex = sIndex.replace('¯', 'Ż');
                // Order follows the parameter map's key order; two keys that normalise to the same
                // name add it twice, and the later value wins in hmParamIndecis.
                vIndices.add(sIndex); // dodanie aktualnej nazwy indexu do
                                        // tablicy

                String value = request.getParameter(sSearchObjectValue);
                log.debug("sIndex:" + sIndex);
                log.debug("value:" + value);
                hmParamIndecis.put(sIndex, value);
            }
        }

        // utowrzenie instancji klasy do komunikacji z baz¹ danych
        DBManagement dbm = new DBManagement();
        DocClassTable docclass = null;
        // zmienna przechowuj¹ca identyfikator pliku dokumentu do wyœwietlenia
        String sFileId = "";
        // Both stay as set here when the search type is neither "class" nor "link" or the object
        // is missing; alDocuments then stays null and the request ends at welcome. limit caps the
        // rows fetched and the page size.
        Long resultCount = 0l;
        // limit wyszukiwania
        Integer limit = 500;
        // jeœli parametr "search" jest równy "class", dla klasy dokumentów
        if (!Tools.isNullOrEmpty(sSearchType)
                && (sSearchType.compareToIgnoreCase("class") == 0)) {
            // pobranie odpowiadaj¹cej klasie dokumentów definicji z bazy danych
            docclass = dbm.getDocClassByName(sSearchObject);
            // An unknown class only logs an error, leaving alDocuments null, which leads to the
            // welcome forward.
            if (docclass != null) {
                // sprawdzenie uprawnień do odczytu klasy dokumentów
                int rights;
                if (!auth) {
                    rights = 0;
                } else {
                    // Example: class id 12 checks "system.archive.docclasses.12.read"; any
                    // non-zero result denies access.
                    String rightsToCheck = "system.archive.docclasses." + docclass.getId() + ".read";
                    rights = Authorization.checkRight(rightsToCheck,
                            sUserName, false, false);
                }
                if (0 != rights) {
                    request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
                    return mapping.findForward("showErrorMessage");
                }
                // Exposed later as the "docclassId" request attribute for the list view.
                sObjId = docclass.getId().toString();
                HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
                // alShowIndecies gets an entry for every requested name, null included when the
                // class lacks that index, but only found indexes become search criteria.
                for (z = 0; z < vIndices.size(); z++) {
                    sSearchIndexId = vIndices.get(z);
                    IndexTable index = dbm.getIndexByNameInDocClass(docclass
                            .getId().toString(), sSearchIndexId);
                    alShowIndecies.add(index);
                    // jeœli indeks o podanej nazwie istnieje
                    if (index != null) {
                        // wyszukanie wartoœci indeksu z otrzymanej z
                        // formularza
                        // mapy
                        sSearchObjectValue = hmParamIndecis
                                .get(sSearchIndexId);
                        // zapis w tablicy par wartoœæ-indeks
                        hmIndecies.put(index, sSearchObjectValue);
                    } else {
                        log.debug("Brak indeksu " + sSearchIndexId
                                + " w klasie dokumentów: " + sSearchObject);
                    }
                }
                // wyszukanie w bazie danych dokumentów spe³niaj¹cych zadane
                // kryteria
                CountedResult<DocumentData> documents = DBManagement.SearchDocClassCounted(hmIndecies,
                        docclass.getId().toString(), "", "", "", limit, 0, 0, 0, 0l);
                // The total can exceed the rows returned, which are capped at limit (500).
                resultCount = documents.getTotal();
                alDocuments = (ArrayList<DocumentData>) documents.getData();
                // identyfikator pliku pierwszego dokumentu
                j = 0;
                // Only the first row supplies a file id; with no rows sFileId stays empty.
                if (j < alDocuments.size()) {
                    DocumentData documentData = (DocumentData) alDocuments
                            .get(j);
                    long lFileId = documentData.getLFileId();
                    sFileId = lFileId + "";
                }
            }
            else{
                log.error("Document class [{}] does not exist. Cannot show documents.", sSearchObject);
            }
        }

        // jeœli parametr "search" jest równy "link", dla zestawu dokumentów
        if (!Tools.isNullOrEmpty(sSearchType)
                && (sSearchType.compareToIgnoreCase("link") == 0)) {
            // An unknown set logs an error and, like an unknown class, ends at welcome.
            LinkTable link = dbm.getLinkByName(sSearchObject);
            if (link != null) {
                // Every index defined on the set is appended to the requested names unless already
                // present, so set indexes with no submitted value are still resolved, with a null
                // value.
                ArrayList<LinkIndexTable> alLinkInices = dbm
                        .GetAllLinkIndecies(link.getId().toString());
                Iterator iterator = alLinkInices.iterator();
                while (iterator.hasNext()) {
                    LinkIndexTable linkIndexTable = (LinkIndexTable) iterator
                            .next();
                    if (!vIndices.contains(linkIndexTable.getIndexName())) {
                        vIndices.add(linkIndexTable.getIndexName());
                    }
                }
                // sprawdzenie uprawnień do odczytu zestawu dokumentów
                int rights;
                if (!auth) {
                    rights = 0;
                } else {
                    // Example: set id 7 checks "system.archive.links.7.read"; a non-zero result
                    // returns the no-rights message.
                    String rightsToCheck = "system.archive.links." + link.getId() + ".read";
                    rights = Authorization.checkRight(rightsToCheck,
                            sUserName, false, false);
                }
                if (0 != rights) {
                    request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
                    return mapping.findForward("showErrorMessage");
                }

                sObjId = link.getId().toString();
                // For each resolved set index, every connection to a class index puts the
                // submitted value under that class's id in hmDocIndecis. Example: set index
                // "Numer" connected to index 10 of class 3 and index 21 of class 5 gives {"3":
                // {index10: v}, "5": {index21: v}}.
                for (z = 0; z < vIndices.size(); z++) {
                    sSearchIndexId = vIndices.get(z);
                    // utworzenie instancji klasy indeksu na podstawie nazwy
                    // indesu
                    LinkIndexTable linkIndex = dbm.getLinkIndexByName(link
                            .getId().toString(), sSearchIndexId);
                    // jeœli indeks istnieje
                    if (linkIndex != null) {
                        // Unlike the class branch, only set indexes that exist are added here, and
                        // this list also drives prepareLinkIndexes.
                        alShowIndecies.add(linkIndex);
                        // pobranie z bazy danych po³¹czeñ z indesami klas
                        // dokumentów
                        ArrayList<LinkConnectionTable> alLinkConnection = dbm
                                .getLinkConnectionByLinkIndex(linkIndex.getId()
                                        .toString());
                        for (i = 0; i < alLinkConnection.size(); i++) {
                            LinkConnectionTable linkConnection = alLinkConnection
                                    .get(i);
                            Long LDocClassId = linkConnection.getDocClassId();
                            Long LIndexId = linkConnection.getIndexId();
                            HashMap<IndexTable, String> hmIndecies = hmDocIndecis
                                    .get(LDocClassId.toString());
                            if (hmIndecies == null) {
                                hmIndecies = new HashMap<IndexTable, String>();
                            }
                            IndexTable index = DBManagement.getIndex(LIndexId
                                    .toString());
                            sSearchObjectValue = hmParamIndecis
                                    .get(sSearchIndexId);
                            hmIndecies.put(index, sSearchObjectValue);
                            // Stores the map back so a class id seen for the first time gets its
                            // newly created map.
                            hmDocIndecis.put(LDocClassId.toString(), hmIndecies);
                        }
                    } else {
                        log.debug("Brak indeksu "
                                + sSearchIndexId
                                + " w zestawie dokumentów: "
                                + sSearchObject);
                    }
                }
                // The set search criteria come from the set indexes and submitted values;
                // hmDocIndecis only contributes its class ids.
                VariableListForm[] linkIndexes = prepareLinkIndexes(
                        alShowIndecies, link.getId(), hmParamIndecis);
                // Only classes connected to at least one resolved set index are searched.
                ArrayList<String> alSearchedDocClasses = new ArrayList<>(hmDocIndecis.keySet());
                // wyszukanie w bazie danych dokumentów spe³niaj¹cych zadane
                // kryteria
                CountedResult<DocumentData> documents = dbm.searchLinkCounted(
                        linkIndexes, sUserName, "", "", limit, 0, 0, 0,
                        alSearchedDocClasses, false, auth);
                resultCount = documents.getTotal();
                alDocuments = (ArrayList<DocumentData>) documents.getData();
                // The first row's file id is kept; later rows leave it unchanged because sFileId
                // is no longer empty.
                for (j = 0; j < alDocuments.size(); j++) {
                    DocumentData documentData = (DocumentData) alDocuments
                            .get(j);
                    long lFileId = documentData.getLFileId();
                    if (Tools.isNullOrEmpty(sFileId))
                        sFileId = lFileId + "";
                }
            } 
            else{
                log.error("Document set [{}] does not exist. Cannot show documents.", sSearchObject);
            }
        }

        // Example: a total of 37 gives a page size of 37, while 1200 gives 500, the limit; 501 is
        // the first total capped.
        Integer pageSize = resultCount < 501 ? resultCount.intValue() : limit;
        // wyœwietlenie znalezionych dokumentów
        // jeœli zwrócono jednego reulstu wyœwietlony zostanie tylko jeden
        // dokument
        // jako parametr "file" przekazany zostanie identyfikator pliku znalezionego
        // dokumentu
        if (alDocuments != null) {
            log.debug("alDocuments.size(): " + resultCount);
        } else {
            log.debug("alDocuments.size(): " + null);
        }
        // Exactly one hit in total opens that document directly: ShowFileAction runs with the
        // Base64 file id and the same mapping, form, request and response.
        if (alDocuments != null && resultCount == 1)

        {
            ShowFileAction fileAction = new ShowFileAction();
            fileAction.m_sFileId = Tools.encodeStringBase64(sFileId);
            return fileAction.execute(mapping, form, request, response);
        }
        // jeœli zwrócono wiêcej rezultatów wyœwietlana jest lista
        // odpowiednio
        // dla
        // dokumentów opartych na klasie lub dokumentów w zestawie
        else if (alDocuments != null && resultCount > 1
                && !Tools.isNullOrEmpty(sSearchType)
                && sSearchType.compareToIgnoreCase("class") == 0) {
            // The class list gets the rows, the class id, the requested indexes in order and the
            // page size.
            request.setAttribute("alDocuments", alDocuments);
            request.setAttribute("docclassId", sObjId);
            request.setAttribute("alIndecies", alShowIndecies);
            request.setAttribute("pageSize", pageSize.toString());
            return mapping.findForward("showDocumentList");
        } else if (alDocuments != null
                && resultCount > 1
                && !Tools.isNullOrEmpty(sSearchType)
                && sSearchType.compareToIgnoreCase("link") == 0) {
            // The set list is also stored in the session under two keys, where it outlives this
            // request, and the set name goes along for the list view.
            request.getSession().setAttribute("alDocuments", alDocuments);
            request.getSession().setAttribute("alDocumentsA", alDocuments);
            request.setAttribute("alDocuments", alDocuments);
            request.setAttribute("docclassId", sObjId);
            request.setAttribute("name", sSearchObject);
            request.setAttribute("alIndecies", alShowIndecies);
            request.setAttribute("pageSize", pageSize.toString());
            return mapping.findForward("showLinkDocumentList");
        }
        else {
            // Reached when the type matches neither branch, the class or set is missing, or the
            // total is zero.
            return mapping.findForward("welcome");
        }

    }
    
    
    /**
     * Builds the criteria array for the set search. The first entry is "linkId" holding the set
     * id; then each set index adds an entry whose id and name are both its id as text, with its
     * type, show flag "on" and the value submitted under its index name, left unset when none was
     * sent. Example: set 7 with index id 42 named "Numer" and value "A1" gives [{linkId=7}, {42,
     * "A1"}].
     */
    private VariableListForm[] prepareLinkIndexes(ArrayList<LinkIndexTable> indexDefinitions, Long linkId, Map<String, String> hmParamIndecis) {
        final VariableListForm first = new VariableListForm();
        first.setVarName("linkId");
        first.setVarValue(linkId.toString());
        final List<VariableListForm> idx = new ArrayList<>();
        idx.add(first);
        for (LinkIndexTable index : indexDefinitions) {
            final VariableListForm idxEntry = new VariableListForm();
            idxEntry.setVarID(index.getId().toString());
            idxEntry.setVarName(index.getId().toString());
            idxEntry.setVarShow("on");
            idxEntry.setVarType(index.getIndexType());
            final Object idxValue = hmParamIndecis.get(index.getIndexName());
            if (idxValue != null) {
                idxEntry.setVarValue(idxValue.toString());
            }
            idx.add(idxEntry);
        }
        return idx.toArray(new VariableListForm[idx.size()]);
    }
}
