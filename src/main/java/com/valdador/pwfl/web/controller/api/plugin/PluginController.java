/*
 * Serves JSON endpoints for managing plugins: listing them, fetching one by key, installing or
 * updating from an uploaded archive, and uninstalling, starting or stopping by key. Uploads are
 * copied to a temporary file, which is read or passed to the plugin framework and then deleted in
 * a finally block. Uninstall, start and stop go through performOperation, which validates the
 * operation unless force is set and returns 412 with a ValidationView when validation fails.
 * Successful changes mark the current request for auditing through request-scoped attributes.
 * Install and update catch their own failures and answer with success false and the root cause's
 * message, still with status 200.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import static com.valdador.pwfl.i18n.MessageHelper.getMessage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.PluginKeyConflictException;
import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;
import lombok.val;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/plugins", produces = "application/json")
public class PluginController {

    private final static Logger log = LoggerFactory.getLogger(PluginController.class);
    /**
     * Install and update produce text/html, so they serialize their results to strings with this
     * mapper. The other endpoints return objects and leave the conversion to Spring.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    @Autowired
    private PluginFramework framework;
    @Autowired
    private PluginControl pluginControl;
    @Autowired
    private PluginDescriptorReader pluginDescriptorReader;

    @RequestMapping(value = "/install", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    public @ResponseBody
    String installPlugin(@RequestParam MultipartFile file) throws IOException, InvalidPluginException {
        // The uploaded file's original name is the temp-file prefix. A name shorter than three
        // characters makes createTempFile throw IllegalArgumentException before the try block, so
        // there is no cleanup to do.
        val temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp);
            // Only the descriptor is read at first. If a plugin with the same key already exists,
            // that plugin is reused instead of being installed again, and the response reports
            // alreadyInstalled as true.
            val key = pluginDescriptorReader.readDescriptor(temp).getKey();
            Plugin plugin = framework.getPlugin(key);
            val alreadyInstalled = plugin != null;
            if(alreadyInstalled)
            	log.debug("Plugin {} is already installed", key);
            else
            	plugin = framework.installPlugin(temp);
            // The request is marked for auditing in both cases, including when nothing was
            // installed.
            auditSuccess(plugin);
            val result = new PluginInstallationResult(true);
            result.setEntity(PluginInformation.convertFrom(plugin));
            result.setAlreadyInstalled(alreadyInstalled);
            return mapper.writeValueAsString(result);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            val result = new EntityRestResult<PluginInformation>(false);
            // The client sees the message of the innermost cause instead of the wrapping
            // exception's message.
            result.setMessage(errorMessage(rootCause(ex)));
            return mapper.writeValueAsString(result);
        } finally {
            // deleteQuietly ignores deletion failures, so the temp file is removed after both
            // success and error without masking the response.
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "/{key}/update", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    public @ResponseBody
    ResponseEntity<String> updatePlugin(@PathVariable String key, @RequestParam MultipartFile file, @RequestParam(required = false) boolean force) throws IOException, InvalidPluginException {
        Plugin plugin = framework.getPlugin(key);
        // An unknown key yields success false with status 200 and no message. This happens before
        // any temp file is created.
        if (plugin == null) {
            return new ResponseEntity<>(mapper.writeValueAsString(new EntityRestResult<PluginInformation>(false)), HttpStatus.OK);
        }
        val temp = File.createTempFile(file.getOriginalFilename(), ".tmp");
        try {
            file.transferTo(temp);
            val update = pluginControl.update(key, temp);
            // Without force, an invalid update answers 412 with the validation details and is
            // never started. With force, validation is skipped entirely.
            if (!force) {
                val validation = update.validate();
                if (!validation.isValid()) {
                    return new ResponseEntity<>(mapper.writeValueAsString(new ValidationView(validation)), HttpStatus.PRECONDITION_FAILED);
                }
                update.start();
            } else {
                update.force();
            }
            auditSuccess(plugin);
            val result = new EntityRestResult<PluginInformation>(true);
            // The entity is built from the Plugin object that was looked up before the update ran.
            result.setEntity(PluginInformation.convertFrom(plugin));
            return new ResponseEntity<>(mapper.writeValueAsString(result), HttpStatus.OK);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            val result = new EntityRestResult<PluginInformation>(false);
            result.setMessage(errorMessage(rootCause(ex)));
            return new ResponseEntity<>(mapper.writeValueAsString(result), HttpStatus.OK);
        } finally {
            FileUtils.deleteQuietly(temp);
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    public @ResponseBody
    List<PluginInformation> getPlugins() {
        val result = new ArrayList<PluginInformation>();
        val plugins = framework.getPlugins();
        for (Plugin plugin : plugins) {
            result.add(PluginInformation.convertFrom(plugin));
        }
        return result;
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<PluginInformation> getPlugin(@PathVariable String key) {
        val plugin = framework.getPlugin(key);
        if (plugin == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(PluginInformation.convertFrom(plugin), HttpStatus.OK);
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
    public @ResponseBody
    ResponseEntity deletePlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        // There is no try/catch here, so exceptions from performOperation reach the exception
        // handlers below or Spring's default handling.
        return performOperation(force, () -> pluginControl.uninstall(key));
    }

    @RequestMapping(value = "/{key}/start", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity startPlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        try {
            // This catch takes every exception, including ones raised through @SneakyThrows. As a
            // result, the dedicated exception handlers below never apply to start. Failures come
            // back as success false with status 200.
            return performOperation(force, () -> pluginControl.start(key));
        } catch (Exception e) {
            val result = new RestResult();
            result.setSuccess(false);
            result.setMessage(errorMessage(rootCause(e)));
            return new ResponseEntity(result, HttpStatus.OK);
        }
    }

    private String errorMessage(Throwable exception) {
        return exception.getLocalizedMessage();
    }

    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        // Follows getCause until it returns null. For example, a RuntimeException wrapping an
        // IOException returns the IOException.
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    @RequestMapping(value = "/{key}/stop", method = RequestMethod.POST)
    public @ResponseBody
    ResponseEntity stopPlugin(@PathVariable String key, @RequestParam(required = false) boolean force) {
        return performOperation(force, () -> pluginControl.stop(key));
    }

    @SneakyThrows
    private ResponseEntity performOperation(boolean force, Callable<PluginControl.Operation> operation) {
        val result = new RestResult();
        // Calling the supplier only obtains the Operation. Whether it runs normally or forcibly is
        // decided below.
        val pluginOperation = operation.call();
        if (!force) {
            val validation = pluginOperation.validate();
            if (!validation.isValid()) {
                return new ResponseEntity(new ValidationView(validation), HttpStatus.PRECONDITION_FAILED);
            }
            // start and force both return the affected Plugin, which supplies the key for the
            // audit attributes.
            auditSuccess(pluginOperation.start());
        } else {
            auditSuccess(pluginOperation.force());
        }
        result.setSuccess(true);
        return new ResponseEntity(result, HttpStatus.OK);
    }

    /**
     * Needs a request bound to the current thread, because getRequestAttributes() returns null
     * otherwise. The audit flags live in the request scope, so only for this request.
     */
    private void auditSuccess(Plugin plugin) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        request.setAttribute("auditSuccess", true, RequestAttributes.SCOPE_REQUEST);
        // The extra audit parameter takes the form pluginId=<key>.
        request.setAttribute("auditExtraParam", "pluginId=" + plugin.getKey(), RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * These handlers cover exceptions escaping this controller's handler methods. In practice that
     * means delete and stop, because install, update and start catch everything themselves. The
     * reply is a failed RestResult with a localized message.
     */
    @ExceptionHandler(PluginUnresolvedDependenciesException.class)
    @ResponseBody
    private RestResult handleConstraintException(PluginUnresolvedDependenciesException e) {
        log.error("Plugin has unresolved dependencies", e);
        return new RestResult(false, getMessage("plugin.error.unresolved"));
    }

    @ExceptionHandler(PluginKeyConflictException.class)
    @ResponseBody
    private RestResult handlePluginKeyException(PluginKeyConflictException e) {
        log.error("", e);
        // The localized message is filled with the plugin's key and the key it conflicts with.
        return new RestResult(false, getMessage("plugin.error.keyconflict", e.getKey(), e.getConflictKey()));
    }
}
