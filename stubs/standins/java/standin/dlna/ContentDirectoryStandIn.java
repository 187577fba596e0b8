/*
 * Serves UPnP ContentDirectory Browse and Search over a Library: each action asks the library for
 * the matching DIDL content, result() cuts the page from StartingIndex and RequestedCount and
 * writes it as DIDL-Lite, and Search also records the container id and criteria in searches. An
 * unknown object id becomes a NO_SUCH_OBJECT error.
 */
package standin.dlna;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a media server's ContentDirectory service: Browse reads the folders and items of a
 * {@link Library}; Search finds the items under a folder whose title contains the searched text
 * (a server without Search is bound with that action left out).
 */
@UpnpService(serviceId = @UpnpServiceId("ContentDirectory"), serviceType = @UpnpServiceType(value = "ContentDirectory", version = 1))
@UpnpStateVariables({
        @UpnpStateVariable(name = "A_ARG_TYPE_ObjectID", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Result", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_BrowseFlag", datatype = "string", sendEvents = false, allowedValues = {"BrowseMetadata", "BrowseDirectChildren"}),
        @UpnpStateVariable(name = "A_ARG_TYPE_Filter", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_SortCriteria", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_SearchCriteria", datatype = "string", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Index", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_Count", datatype = "ui4", sendEvents = false),
        @UpnpStateVariable(name = "A_ARG_TYPE_UpdateID", datatype = "ui4", sendEvents = false)
})
public class ContentDirectoryStandIn {

    protected final Library library;
    /** The searches received: "containerId criteria". */
    public final List<String> searches = new CopyOnWriteArrayList<>();

    public ContentDirectoryStandIn(Library library) {
        this.library = library;
    }

    @UpnpAction(name = "Browse", out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "UpdateID", stateVariable = "A_ARG_TYPE_UpdateID", getterName = "getContainerUpdateID")})
    public BrowseResult browse(
            @UpnpInputArgument(name = "ObjectID", stateVariable = "A_ARG_TYPE_ObjectID") String objectId,
            @UpnpInputArgument(name = "BrowseFlag", stateVariable = "A_ARG_TYPE_BrowseFlag") String browseFlag,
            @UpnpInputArgument(name = "Filter", stateVariable = "A_ARG_TYPE_Filter") String filter,
            @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes startingIndex,
            @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes requestedCount,
            @UpnpInputArgument(name = "SortCriteria", stateVariable = "A_ARG_TYPE_SortCriteria") String sortCriteria)
            throws ContentDirectoryException {
        System.out.println("[media server] Browse " + objectId + " " + browseFlag);
        // Filter and SortCriteria are ignored, so every property comes back in library order,
        // unlike a ContentDirectory under the UPnP standard, which limits properties to the filter
        // and orders results by the sort criteria.
        DIDLContent didl = library.browse(objectId, "BrowseMetadata".equals(browseFlag));
        return result(didl, startingIndex, requestedCount);
    }

    @UpnpAction(name = "Search", out = {
            @UpnpOutputArgument(name = "Result", stateVariable = "A_ARG_TYPE_Result", getterName = "getResult"),
            @UpnpOutputArgument(name = "NumberReturned", stateVariable = "A_ARG_TYPE_Count", getterName = "getCount"),
            @UpnpOutputArgument(name = "TotalMatches", stateVariable = "A_ARG_TYPE_Count", getterName = "getTotalMatches"),
            @UpnpOutputArgument(name = "UpdateID", stateVariable = "A_ARG_TYPE_UpdateID", getterName = "getContainerUpdateID")})
    public BrowseResult search(
            @UpnpInputArgument(name = "ContainerID", stateVariable = "A_ARG_TYPE_ObjectID") String containerId,
            @UpnpInputArgument(name = "SearchCriteria", stateVariable = "A_ARG_TYPE_SearchCriteria") String searchCriteria,
            @UpnpInputArgument(name = "Filter", stateVariable = "A_ARG_TYPE_Filter") String filter,
            @UpnpInputArgument(name = "StartingIndex", stateVariable = "A_ARG_TYPE_Index") UnsignedIntegerFourBytes startingIndex,
            @UpnpInputArgument(name = "RequestedCount", stateVariable = "A_ARG_TYPE_Count") UnsignedIntegerFourBytes requestedCount,
            @UpnpInputArgument(name = "SortCriteria", stateVariable = "A_ARG_TYPE_SortCriteria") String sortCriteria)
            throws ContentDirectoryException {
        System.out.println("[media server] Search " + containerId + " for " + searchCriteria);
        searches.add(containerId + " " + searchCriteria);
        return result(library.search(containerId, searchCriteria), startingIndex, requestedCount);
    }

    /**
     * The page asked (a requested count of 0 means all) as DIDL-Lite.
     */
    protected BrowseResult result(DIDLContent didl, UnsignedIntegerFourBytes startingIndex, UnsignedIntegerFourBytes requestedCount)
            throws ContentDirectoryException {
        if (didl == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        long total = didl.getCount();
        long first = startingIndex.getValue();
        long count = requestedCount.getValue() == 0 ? total : requestedCount.getValue();
        DIDLContent page = new DIDLContent();
        long index = 0;
        for (Container container : didl.getContainers()) {
            if (index >= first && index < first + count) {
                page.addContainer(container);
            }
            index++;
        }
        for (Item item : didl.getItems()) {
            if (index >= first && index < first + count) {
                page.addItem(item);
            }
            index++;
        }
        try {
            return new BrowseResult(new DIDLParser().generate(page), page.getCount(), total);
        } catch (Exception e) {
            throw new ContentDirectoryException(ErrorCode.ACTION_FAILED, e.toString());
        }
    }
}
