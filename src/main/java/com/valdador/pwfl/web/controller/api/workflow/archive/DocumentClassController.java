/*
 * Spring MVC controller under "documents" that serves document classes and their indexes as JSON
 * and accepts POSTed index definitions to add or update. Add and update follow the same path: load
 * the class with its indexes, reject a clashing name with 406 and a localized message, validate
 * the DTO with assertions, convert it to an entity, record audit parameters, then hand it to the
 * service. Each write endpoint stores an audit record in the request attribute "audit" before
 * every return and before rethrowing. Add runs the service call inside an explicit Hibernate
 * transaction, while update calls the service directly.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexPatternDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("documents")
public class DocumentClassController {

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;

    /**
     * Both URL forms reach the same lookup, so clients may use either the flat or the nested path.
     */
    @ResponseBody
    @RequestMapping(value = {"indexes/{documentClassId}", "classes/{documentClassId}/indexes"})
    public List<DocumentClassIndex> getDocumentClassesIndexes(@PathVariable Long documentClassId) {
        return documentClassIndexFinder.findByDocumentClass(documentClassId);
    }

    @ResponseBody
    @RequestMapping(value = "classes")
    public List<DocumentClass> getDocumentClasses() {
        // The class list depends on the user name taken from the session.
        return documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName());
    }

    @ResponseBody
    @RequestMapping(value = "classes/{documentClassId}/indexes/add", method = RequestMethod.POST)
    public ResponseEntity<RestResult> addDocumentClassIndex(HttpServletRequest request, @RequestBody DocumentClassIndexDto documentIndexDto, @PathVariable("documentClassId") Long documentClassId) {
        // Built before the try so that every catch branch can mark the same audit record as
        // failed.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX);
        
        try {
            // "indexes" is requested because the next line reads that collection for the name
            // check.
            DocumentClass documentClass = (DocumentClass) documentClassService.get(documentClassId, new String[]{"indexes"});
            // Names are compared with equals, so the check is case-sensitive: "Invoice" and
            // "invoice" do not clash.
            boolean indexWithNameExists = documentClass.getIndexes().stream().anyMatch(index -> index.getName().equals(documentIndexDto.getName()));

            // The name check runs before validation, so a duplicate name is reported with 406 even
            // when the rest of the DTO is invalid.
            if (indexWithNameExists) {
                RestResult result = new RestResult(false);
                result.setMessage(MessageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje"));

                request.setAttribute("audit", auditBuilder.success(false).build());
                return new ResponseEntity<RestResult>(result, HttpStatus.NOT_ACCEPTABLE);
            }

            // A failed Assert throws IllegalArgumentException, which reaches the generic catch
            // below and is audited as a failure.
            validateIndex(documentIndexDto);
            
            DocumentClassIndex documentClassIndex = documentIndexDto.toEntity();

            // Audit parameters are set before the index is created, so a failed creation is still
            // audited with the index details.
            auditBuilder.params(createAuditParams(documentClassId, documentClassIndex));

            createIndex(documentClassIndex, documentClassId);
            request.setAttribute("audit", auditBuilder.success(true).build());
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (LinkExistsForIndexException ex) {
            RestResult result = new RestResult(false);
            result.setMessage(MessageHelper.getMessage("archive.docclass.index.usedinlinkconnection", new Object[]{ex.getLinkNames()}));
            request.setAttribute("audit", auditBuilder.success(false).build());
            return new ResponseEntity<RestResult>(result, HttpStatus.NOT_ACCEPTABLE);
        } catch (Exception ex) {
            // Any other failure is audited as failed and rethrown unchanged for the framework to
            // handle.
            request.setAttribute("audit", auditBuilder.success(false).build());
            throw ex;
        }
    }

    /**
     * Name and type must be non-empty, and each pattern needs text and a non-null regex flag. Null
     * pattern or value lists are skipped, empty lists pass, and any breach throws
     * IllegalArgumentException.
     */
    private void validateIndex(DocumentClassIndexDto documentIndexDto) {
    	Assert.isTrue(StringUtils.isNotEmpty(documentIndexDto.getName()));
    	Assert.isTrue(StringUtils.isNotEmpty(documentIndexDto.getType()));

    	if (documentIndexDto.getIndexPatterns() != null) {
    		documentIndexDto.getIndexPatterns().forEach(pattern -> {
	    	    Assert.isTrue(StringUtils.isNotEmpty(pattern.getPattern()));
	    		Assert.isTrue(pattern.getIsRegex()!=null);
	    	});
    		checkPatternDuplicates(documentIndexDto.getIndexPatterns());
    	}
    	
    	if (documentIndexDto.getValues() != null) {
    		documentIndexDto.getValues().forEach(value -> {
    			Assert.isTrue(StringUtils.isNotEmpty(value));
    		});
    		checkValuesDuplicates(documentIndexDto.getValues());
    	}
	}

	private void checkPatternDuplicates(List<DocumentClassIndexPatternDto> indexPatterns) {
		// Uniqueness is judged on pattern text alone, so two entries with the same pattern but
		// different replacements still fail: ["a","a"] gives a set of 1 against a list of 2.
		Set<String> patterns = indexPatterns.stream().map(DocumentClassIndexPatternDto::getPattern).collect(Collectors.toSet());
		Assert.isTrue(patterns.size() == indexPatterns.size());
	}

    private void checkValuesDuplicates(List<String> values) {
        // Values are compared exactly. ["x","x","y"] gives a set of 2 against 3 and fails.
        Set<String> valuesSet = new HashSet<>(values);
        Assert.isTrue(valuesSet.size() == values.size());
    }

	private void createIndex(DocumentClassIndex documentClassIndex, Long documentClassId) {
        // TransactionTemplate commits when the callback returns and rolls back if it throws a
        // runtime exception, which then reaches the caller's catch blocks.
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        template.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				documentClassService.addIndexToDocumentClass(documentClassId, documentClassIndex);
			}
		});
    }

    @ResponseBody
    @RequestMapping(value = "classes/{documentClassId}/indexes/update", method = RequestMethod.POST)
    public ResponseEntity<?> updateDocumentClassIndex(HttpServletRequest request, @RequestBody DocumentClassIndexDto documentIndexDto, @PathVariable("documentClassId") Long documentClassId) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX);
        try {
        	DocumentClass documentClass = (DocumentClass) documentClassService.get(documentClassId, new String[]{"indexes"});
        	
        	// Excluding the index with the DTO's own id lets an index keep its name, while
        	// renaming index 5 to a name held by index 7 is rejected. With a null DTO id, equals
        	// returns false, so any same-named index clashes.
        	boolean indexExists = documentClass.getIndexes().stream().anyMatch(index -> index.getName().equals(documentIndexDto.getName()) && !index.getId().equals(documentIndexDto.getId()));

            if (indexExists) {
                RestResult result = new RestResult(false);
                result.setMessage(MessageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje"));

                request.setAttribute("audit", auditBuilder.success(false).build());
            	return new ResponseEntity<RestResult>(result, HttpStatus.NOT_ACCEPTABLE);
            }

            validateIndex(documentIndexDto);
            
            DocumentClassIndex documentClassIndex = documentIndexDto.toEntity();
            // The class is fetched again and attached to the entity, and its id, rather than the
            // path variable, is what goes to the service.
            documentClassIndex.setDocumentClass((DocumentClass) documentClassService.get(documentClassId));
            
            auditBuilder.params(createAuditParams(documentClassId, documentClassIndex));
            
            DocumentClassIndex updatedIndex = documentClassService.updateIndexInDocumentClass(documentClassIndex.getDocumentClass().getId(), documentClassIndex);
            request.setAttribute("audit", auditBuilder.success(true).build());
            // The saved entity is converted back to a DTO, so the client receives the stored
            // state.
            return new ResponseEntity<>(DocumentClassIndexDto.fromEntity(updatedIndex), HttpStatus.OK);
        } catch (Exception ex) {
            request.setAttribute("audit", auditBuilder.success(false).build());
            throw ex;
        }
    }


    /**
     * Empty defaults keep null fields out of the map, because ImmutableMap rejects null values.
     * Patterns are joined as text: "a"→"b" non-regex and "\d+"→"#" regex give
     * "a->b(regex=false)</br>\d+->#(regex=true)".
     */
    private Map<String, Object> createAuditParams(Long documentClassId, DocumentClassIndex index) {
        return ImmutableMap.<String, Object>builder()
            .put("docclassId", StringUtils.defaultIfEmpty(documentClassId.toString(), ""))
            .put("indexName", StringUtils.defaultIfEmpty(index.getName(), ""))
            .put("indexDescription", StringUtils.defaultIfEmpty(index.getDescription(), ""))
            .put("indexType", StringUtils.defaultIfEmpty(index.getType().toString(), ""))
            .put("indexValue", StringUtils.defaultIfEmpty(index.getValues(), ""))
            .put("indexPattern", index.getPatterns().stream().map(pattern -> pattern.getPattern() + "->" + pattern.getReplacement() + "(regex=" + pattern.getIsRegex() + ")").collect(Collectors.joining("</br>")))
            .build();
    }
}
