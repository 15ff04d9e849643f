/*
 * Builds the content tree for the signed-in user from the project XML, and answers the base
 * handler's questions about loading, selecting and running commands on those containers.
 * loadContentAndUpdateTimeline parses the project and prunes containers by the user's categories.
 * It relinks speakers, rewrites resource paths, parses dates, colours and link targets, fills
 * _allContainers, publishes missing files and, when asked, rebuilds this handler's rows in the
 * Timeline table. It runs once from the constructor and again when the user's authentication,
 * login state or categories change, or when the project timestamp changes. The lookup map it fills
 * is later read by createContainerWithIdentifier, loadContainer, canSelectContainer,
 * selectContainer and the relay command callbacks. dispose must be called to detach the listeners
 * the constructor registers.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.content.ContentContainer;
import com.content.ContentHandler;
import com.content.ContentProperty;
import com.content.ContentResource;
import com.content.IContentHandlerDataSource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Users;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerBeacon;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerInput;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerOption;
import com.alsator.p865.valueObjects.ContainerChatbotConversation;
import com.alsator.p865.valueObjects.ContainerChatbotMessage;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerIPadHome;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLanguage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerLocation;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerNavigation;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerPhone;
import com.alsator.p865.valueObjects.ContainerPictures;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerRecommendationsTile;
import com.alsator.p865.valueObjects.ContainerRoot;
import com.alsator.p865.valueObjects.ContainerScan;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSignature;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * As IContentHandlerDataSource this instance is passed to the ContentHandler built during loading,
 * which calls createContainerForType back for every element type it parses.
 */
public class DataHandler extends BaseHandler implements IContentHandlerDataSource {
    /**
     * Settings key under which the project timestamp is persisted between runs; it is written in
     * propertyChange and read back at the end of each content load.
     */
    private static final String SettingsKeyTimestamp = "ProjectTimestamp";
    // PRIVATE VARIABLES
    // private
    private HashMap<String, ContainerBase> _allContainers = new HashMap<String, ContainerBase>();
    /**
     * Phone container waiting for the CALL_PHONE permission result; set by selectContainer and
     * consumed, then cleared, in baseHandlerPermissionResult.
     */
    private ContainerPhone _phonePermissionIsRequestedFor;
    /**
     * Containers whose link name starts with "profile_tab", detached from the tree during loading;
     * stays null when the project has none, which makes the dashboard tabs command unavailable.
     */
    private List<ContainerBase> _dashboardTabs;
    /**
     * Raw categories metadata string the current content was filtered with, or null;
     * propertyChange compares new metadata to it to decide whether a reload is needed.
     */
    private String _categoriesContentIsLoadedFor;
    /**
     * Language container chosen from the root's children during loading; supplies colours,
     * navigation, sharing text and the content for the model's content container.
     */
    private ContainerLanguage _languageContainer;


    // CONSTRUCTOR
    public DataHandler() {
        // The base constructor must run first because the load below reads _model, _database and
        // the context set up there.
        super();
        // Passing false skips the Timeline table rewrite on start-up, unless the data XML has to
        // be copied from assets, in which case the load switches it on itself.
        loadContentAndUpdateTimeline(false);
        _model.getUser().addPropertyChangeListener(this);

        // loadContentAndUpdateTimeline already re-adds this listener around its timestamp reset,
        // so removing it first keeps the handler from being registered twice on the project.
        _model.getProject().removePropertyChangeListener(this);
        _model.getProject().addPropertyChangeListener(this);
        // Listening to the missing-resources collection lets observableCollectionDidRemoveObject
        // refresh containers once a downloaded file appears.
        _model.getProject().getMissingResources().addListener(this);
    }

    // OVERRIDE DISPOSE
    @Override
    public void dispose() {
        // Detaches the three listeners the constructor attached, before the base class tears down
        // the model; after this, propertyChange returns early when the model is gone.
        _model.getUser().removePropertyChangeListener(this);
        _model.getProject().removePropertyChangeListener(this);
        _model.getProject().getMissingResources().removeListener(this);
        super.dispose();
    }

    // PRIVATE METHODS
    // private
    private void loadContentAndUpdateTimeline(boolean updateTimeline) {
        // Reset timestamp
        _model.getProject().removePropertyChangeListener(this);
        // The listener is detached while the timestamp is zeroed, because propertyChange reacts to
        // "timestamp" by saving it and reloading, which would recurse into this method. On any
        // early return below the timestamp stays 0, since it is only restored from settings at the
        // end.
        _model.getProject().setTimestamp(0);
        _model.getProject().addPropertyChangeListener(this);

        // Reset dashboard tabs and language container
        _dashboardTabs = null;
        _languageContainer = null;
        _model.setNavigation(null);
        // Cleared before the authentication check, so after an unauthenticated load propertyChange
        // ignores a later metadata event without categories and reloads for any event that carries
        // them.
        _categoriesContentIsLoadedFor = null;

        // Reset custom colors
        Styles.setColor1(0);
        // Zero colours remain in effect unless a language container is found later and provides
        // its own colours.
        Styles.setColor2(0);

        // Check authentication
        if (!_model.getUser().getIsAuthenticated()) {
            // Without an authenticated user nothing is parsed; the earlier resets still apply.
            return;
        }

        // Check files
        if (!_model.getProject().getFilePathDataXML().exists()) {
            // When the data XML is absent, the bundled data, system and project XML are copied
            // from the app assets, and the timeline is forced to be rebuilt because the content is
            // new.
            Globals.copyAssetToFile(_model.getProject().getFilePathDataXML(), getContext());
            Globals.copyAssetToFile(_model.getProject().getFilePathSystemXML(), getContext());
            Globals.copyAssetToFile(_model.getProject().getFilePathProjectXML(), getContext());
            updateTimeline = true;
        }
        // Asset copying may not produce the file, so the check is repeated and loading stops when
        // there is still no data XML.
        if (!_model.getProject().getFilePathDataXML().exists()) {
            return;
        }

        // Check map pin icon, should be in files directory
        File iconMapPin = new File(Globals.directoryFiles(), "icon_map_pin");
        // The map pin icon is expected in the files directory and is copied from assets once if
        // absent.
        if (!iconMapPin.exists()) {
            Globals.copyAssetToFile(iconMapPin, getContext());
        }

        // Load content from xml to container hierarchy
        ContentHandler contentHandler = new ContentHandler(this);
        // The ContentHandler parses the project directory, calling createContainerForType for each
        // element; a null root means parsing failed and the load stops with the resets already
        // applied.
        ContainerRoot rootContainer = (ContainerRoot) contentHandler.loadProjectFromDirectory(_model.getProject().getDirectoryProject());
        if (rootContainer == null) {
            return;
        }

        // Clear timeline in database
        if (updateTimeline) {
            // The transaction opened here is closed at the end of this method; there is no return
            // between the two, so they stay paired whenever updateTimeline is true.
            _database.beginTransaction();
            // Deletes only rows whose delegate is this class's simple name, the same value written
            // for each new row further down, so rows saved by other handlers survive.
            _database.remove("Timeline", "delegate='" + this.getClass().getSimpleName() + "'");
        }

        // Get all containers from the root container
        _allContainers.clear();
        // Flat list of every container under the root, used for the category filter; the map of
        // identifiers is cleared just before so it is rebuilt from scratch.
        ArrayList<ContainerBase> allContainers = ContentHandler.getAllContainerFromParent(rootContainer, ContainerBase.class);

        // Remove all containers that do not match the categories of the current user
        String categoriesString = _model.getUser().getValueForMetadata(Users.MetadataCategories);
        // Keep track of the categories for which the content is loaded
        // We use this to reload content if for some reason the categories change afterwards
        _categoriesContentIsLoadedFor = categoriesString;
        // User categories are separated by "###", container categories by ",". With user metadata
        // "A###B" the list is [A, B]; a container tagged "B,C" is kept, one tagged "C" is removed.
        List<String> categoriesList = _categoriesContentIsLoadedFor != null ? Arrays.asList(TextUtils.split(categoriesString, "###")) : null;
        for (int i = 0; i < allContainers.size(); i++) {
            ContainerBase containerBase = allContainers.get(i);
            // Containers without any category are never filtered out.
            if (containerBase.getCategoriesString() == null || containerBase.getCategoriesString().length() == 0) {
                continue;
            }

            // Check if the categoriesList contains any of the categories
            boolean containsCategory = false;
            // With no categories metadata, containsCategory stays false, so every container that
            // carries categories is removed.
            if (_categoriesContentIsLoadedFor != null) {
                String[] containerCategories = TextUtils.split(containerBase.getCategoriesString(), ",");
                for (String container : containerCategories) {
                    if (categoriesList.contains(container)) {
                        containsCategory = true;
                        break;
                    }
                }
            }
            if (!containsCategory) {
                // If no match, remove container from parent
                containerBase.getParent().getChildren().remove(containerBase);
                containerBase.setParent(null);
            }
        }

        // Remove iPad specific containers
        for (ContainerBase containerBase : allContainers) {
            // The parent check skips containers the category filter already detached, whose parent
            // is null by now.
            if (containerBase instanceof ContainerIPadHome && containerBase.getParent() != null) {
                containerBase.getParent().getChildren().remove(containerBase);
                containerBase.setParent(null);
            }
        }

        // Reference all containers again after filtering
        allContainers = ContentHandler.getAllContainerFromParent(rootContainer, ContainerBase.class);

        // If any speakers are linked, relink placeholders
        for (int i = 0; i < allContainers.size(); i++) {
            ContainerBase containerBase = allContainers.get(i);
            // A speaker with a user identifier is a placeholder for another speaker container
            // whose identifier equals that value.
            if (containerBase instanceof ContainerSpeaker) {
                ContainerSpeaker containerSpeaker = (ContainerSpeaker) containerBase;
                if (containerSpeaker.getUserIdentifierString() == null || containerSpeaker.getUserIdentifierString().length() <= 0) {
                    continue;
                }
                for (ContainerBase containerBase2 : allContainers) {
                    if (containerBase2 != containerSpeaker && containerBase2 instanceof ContainerSpeaker) {
                        if (containerBase2.getIdentifier().equals(containerSpeaker.getUserIdentifierString())) {
                            // Set content from speaker as the sessions of the placeholder speaker need to reference the right speaker
                            int indexOfContainerSpeaker = containerSpeaker.getParent().getChildren().indexOf(containerSpeaker);
                            containerSpeaker.getParent().getChildren().set(indexOfContainerSpeaker, containerBase2);
                            // Set the containerBase2 as the new container to find the correct speakers for the sessions
                            allContainers.remove(containerSpeaker);
                            // The placeholder was removed at index i, so the next element has
                            // moved into i; decrementing keeps the loop's increment from skipping
                            // it.
                            i--;
                            break;
                        }
                    }
                }
                // If there is no speaker found, we link to the placeholder speaker so the indentifier of the session will reference that speaker
                if (allContainers.contains(containerSpeaker)) {
                    // Still in the list means no real speaker matched; the placeholder then adopts
                    // the user identifier so sessions that list that identifier find it.
                    containerSpeaker.setIdentifier(containerSpeaker.getUserIdentifierString());
                }
            }
        }

        // Initialize containers, copy resources and set identifiers
        HashMap<String, ContentResource> resources = new HashMap<String, ContentResource>();
        // Shared parser for every date string in the project, in the form year-month-day
        // hour:minute; Locale.US keeps parsing independent of the device language, while the time
        // zone is the device default.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ContainerChatbot chatbotContainer = null;
        // Single pass that initializes each remaining container, indexes it, fixes up its
        // resources and then applies type-specific conversion of its string properties.
        for (int i = 0; i < allContainers.size(); i++) {
            ContainerBase containerBase = allContainers.get(i);

            // Initialize container
            initializeContainerAll(containerBase);

            // Store container into all containers map
            _allContainers.put(containerBase.getIdentifier(), containerBase);

            // Reset resources
            for (ContentProperty p : containerBase.getProperties()) {
                if (p instanceof ContentResource) {
                    ContentResource res = (ContentResource) p;
                    // Each resource value is rewritten to a path in the files directory with the
                    // extension dropped, so a value "ab.png" becomes files/ab, and views then read
                    // the local path.
                    File f = new File(Globals.directoryFiles(), FilenameUtils.removeExtension(res.getValue()));
                    res.setValue(f.getPath());
                    if (!f.exists()) {
                        // Copy asset to file
                        Globals.copyAssetToFile(f, getContext());
                    }
                    // A file still missing after the asset copy is recorded once per hash;
                    // resources of size 0 are never treated as missing.
                    if (!f.exists() && !resources.containsKey(res.getHash())) {
                        // Only register as missing if the file size is greater than 0 bytes
                        if (res.getSize() > 0) {
                            resources.put(res.getHash(), res);
                        }
                    }
                }
            }

            // Check if container is the dashboard tab, if so, store
            boolean isDashboardTab = false;
            // A container becomes a dashboard tab when its link name starts with "profile_tab";
            // the list is created lazily so it stays null when there are none.
            if (containerBase.getLinkName() != null && containerBase.getLinkName().startsWith("profile_tab")) {
                if (_dashboardTabs == null) {
                    _dashboardTabs = new ArrayList<ContainerBase>();
                }
                _dashboardTabs.add(containerBase);
                isDashboardTab = true;
            }
            // Remove dashboard tab from project hierarchy
            if (isDashboardTab) {
                // Tabs are detached from the tree so they do not appear in normal navigation; they
                // are handed out only through the dashboard's tabs command.
                containerBase.getParent().getChildren().remove(containerBase);
                containerBase.setParent(null);
            }

            // Set preview color
            if (containerBase.getColorPreviewString() != null) {
                // convertStringToColor expects comma-separated integers such as "255,0,0" and
                // throws on non-numeric parts.
                containerBase.setColorPreview(convertStringToColor(containerBase.getColorPreviewString()));
            }

            // Specific container code
            if (containerBase.getClass() == ContainerTimelineBase.class) {
                // Timeline base containers should always be hidden
                containerBase.setIsHidden(true);

                // Only the exact ContainerTimelineBase class takes this branch; subclasses are
                // neither hidden nor converted here.
                ContainerTimelineBase containerTimelineBase = (ContainerTimelineBase) containerBase;
                try {
                    // A parse failure, including a missing date string, is swallowed and leaves
                    // the show date untouched, so the container gets no Timeline row.
                    Date date = sdf.parse(containerTimelineBase.getTimelineDateShowString());
                    // Milliseconds are turned into whole seconds and narrowed to int, the unit
                    // stored in the dateShow column.
                    int timestamp = (int) (date.getTime() / 1000);
                    containerTimelineBase.setTimelineDateShow(timestamp);
                } catch (Exception ignore) {
                }
                // The icon and image resources are taken from the already rewritten resource
                // properties, so they point at local paths.
                containerTimelineBase.setTimelineResourceIcon((ContentResource) containerTimelineBase.getPropertyWithName("TimelineIconFileHash"));
                containerTimelineBase.setTimelineResourceImage((ContentResource) containerTimelineBase.getPropertyWithName("TimelineImageFileHash"));

                // Store the reference to the parent container in the timeline
                // so that we can retrieve parent details later on from the timeline cell
                if (containerTimelineBase.getTimelineDateShow() > 0 && updateTimeline) {
                    // The row keeps the identifier plus the parent's class name, so a timeline
                    // cell can later tell what kind of container the entry belongs to; rows are
                    // only written while the timeline is being rebuilt.
                    ContainerBase parentContainer = (ContainerBase) containerBase.getParent();
                    // Parents of the plain base class are hidden generic containers and give no
                    // usable class name, so no row is written for them.
                    if (parentContainer.getClass() != ContainerBase.class) {
                        ContentValues cv = new ContentValues();
                        cv.put("delegate", this.getClass().getSimpleName());
                        cv.put("identifier", containerBase.getIdentifier());
                        cv.put("containerClass", parentContainer.getClass().getSimpleName());
                        cv.put("dateShow", containerTimelineBase.getTimelineDateShow());
                        _database.save("Timeline", cv);
                    }
                }
            }
            if (containerBase instanceof ContainerMap) {
                ContainerMap containerMap = (ContainerMap) containerBase;
                // Pin centre and corner coordinates are parsed from strings; missing or malformed
                // values become (0, 0).
                containerMap.setPinCenter(convertStringToPoint(containerMap.getPinCenterString()));
                containerMap.setCoordinateUpperLeft(convertStringToCoordinate(containerMap.getUpperLeftCornerCoordinateString()));
                containerMap.setCoordinateLowerRight(convertStringToCoordinate(containerMap.getLowerRightCornerCoordinateString()));
            }
            if (containerBase instanceof ContainerRecommendationsTile) {
                ContainerRecommendationsTile containerItem = (ContainerRecommendationsTile) containerBase;
                // Only the exact string "1" marks a tile as popular; anything else, including
                // null, means not popular.
                containerItem.setPopular("1".equals(containerItem.getIsPopularString()));
                try {
                    // Both dates sit in one try, so if the valid-from string fails to parse,
                    // valid-to is not set either.
                    containerItem.setValidFrom(containerItem.getValidFromString() != null ? sdf.parse(containerItem.getValidFromString()) : null);
                    containerItem.setValidTo(containerItem.getValidToString() != null ? sdf.parse(containerItem.getValidToString()) : null);
                } catch (Exception ignore) {
                }
            }
            if (containerBase instanceof ContainerSession) {
                ContainerSession containerSession = (ContainerSession) containerBase;
                try {
                    // The start and end dates share one try; a bad start string leaves the end
                    // date unset as well.
                    if (containerSession.getStartsOnString() != null) {
                        containerSession.setStartsOn(sdf.parse(containerSession.getStartsOnString()));
                    }
                    if (containerSession.getEndsOnString() != null) {
                        containerSession.setEndsOn(sdf.parse(containerSession.getEndsOnString()));
                    }
                } catch (Exception ignore) {
                }
                if (containerSession.getSpeakerIdentifiersString() != null) {
                    // Speaker identifiers are split on "," without trimming, so they must appear
                    // without surrounding spaces to match a speaker identifier exactly.
                    for (String userIdentifier : containerSession.getSpeakerIdentifiersString().split(",")) {
                        for (ContainerBase containerOtherBase : allContainers) {
                            if (containerOtherBase instanceof ContainerSpeaker) {
                                ContainerSpeaker containerSpeaker = (ContainerSpeaker) containerOtherBase;
                                if (containerSpeaker.getIdentifier().equals(userIdentifier)) {
                                    // Each matched speaker is linked both ways: it joins the
                                    // session's speaker list and the session joins the speaker's
                                    // list, both created on first use; the first speaker with that
                                    // identifier wins.
                                    if (containerSession.getSpeakers() == null) {
                                        containerSession.setSpeakers(new ArrayList<ContainerSpeaker>());
                                    }
                                    if (containerSpeaker.getSessions() == null) {
                                        containerSpeaker.setSessions(new ArrayList<ContainerSession>());
                                    }
                                    containerSession.getSpeakers().add(containerSpeaker);
                                    containerSpeaker.getSessions().add(containerSession);
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (containerBase instanceof ContainerBeacon) {
                // Empty or null major and minor strings become 0; other non-numeric text throws.
                ContainerBeacon containerItem = (ContainerBeacon) containerBase;
                containerItem.setMinor(convertStringToInt(containerItem.getMinorString()));
                containerItem.setMajor(convertStringToInt(containerItem.getMajorString()));

                // Hide beacon from view
                containerItem.setIsHidden(true);
                // Beacons are data only, so both the beacon and its parent are hidden from the
                // views.
                containerItem.getParent().setIsHidden(true);
            } else if (containerBase instanceof ContainerLink) {
                ContainerLink containerItem = (ContainerLink) containerBase;
                // Every link starts as Unknown and keeps that type when it has no target name or
                // nothing below matches.
                containerItem.setType(ContainerLink.Types.Unknown);
                if (containerItem.getTargetName() != null) {
                    if (containerItem.getTargetName().equals("{logout}")) {
                        containerItem.setType(ContainerLink.Types.Logout);
                    } else if (containerItem.getTargetName().equals("{qrcode}")) {
                        containerItem.setType(ContainerLink.Types.QRCode);
                    } else if (containerItem.getTargetName().equals("{agenda}")) {
                        containerItem.setType(ContainerLink.Types.Agenda);
                    } else if (containerItem.getTargetName().equals("{my_photos}")) {
                        containerItem.setType(ContainerLink.Types.Pictures);
                    } else if (containerItem.getTargetName().equals("{profile}")) {
                        containerItem.setType(ContainerLink.Types.Profile);
                    } else if (containerItem.getTargetName().equals("{moments}")) {
                        containerItem.setType(ContainerLink.Types.Moments);
                    } else if (containerItem.getTargetName().equals("{messages}") || containerItem.getTargetName().equals("{inbox}")) {
                        containerItem.setType(ContainerLink.Types.Inbox);
                    } else if (containerItem.getTargetName().equals("{home}")) {
                        containerItem.setType(ContainerLink.Types.Home);
                    } else if (containerItem.getTargetName().equals("{dashboard}")) {
                        containerItem.setType(ContainerLink.Types.Dashboard);
                    } else if (containerItem.getTargetName().equals("{feed}")) {
                        containerItem.setType(ContainerLink.Types.Feed);
                    } else if (containerItem.getTargetName().equals("{feed_post}")) {
                        containerItem.setType(ContainerLink.Types.FeedPost);
                    } else if (containerItem.getTargetName().equals("{contacts}")) {
                        containerItem.setType(ContainerLink.Types.Contacts);
                    } else if (containerItem.getTargetName().equals("{dasboard_tabs}")) {
                        containerItem.setType(ContainerLink.Types.Tabs);
                    } else if (containerItem.getTargetName().equals("{chatbot}")) {
                        containerItem.setType(ContainerLink.Types.Chatbot);
                    } else if (containerItem.getTargetName().equals("{concierge}")) {
                        containerItem.setType(ContainerLink.Types.Concierge);
                    } else if (containerItem.getTargetName().equals("{search}")) {
                        containerItem.setType(ContainerLink.Types.Search);
                    } else if (containerItem.getTargetName().equals("{notifications}")) {
                        containerItem.setType(ContainerLink.Types.Notifications);
                    } else if (containerItem.getTargetName().equals("{qrscan}")) {
                        containerItem.setType(ContainerLink.Types.Scan);
                    } else if (containerItem.getTargetName().startsWith("http")) {
                        containerItem.setType(ContainerLink.Types.Website);
                    } else {
                        // Check if there is a matching target
                        for (ContainerBase target : allContainers) {
                            // Matches when a container's link name equals the target name, or its
                            // identifier does; the first match in tree order becomes the link
                            // target.
                            if (target.getLinkName() != null && target.getLinkName().equals(containerItem.getTargetName())
                                    || target.getIdentifier().equals(containerItem.getTargetName())) {
                                containerItem.setType(ContainerLink.Types.Container);
                                containerItem.setTarget(target);
                                break;
                            }
                        }
                    }
                }
            } else if (containerBase instanceof ContainerAgreement) {
                ContainerAgreement containerItem = (ContainerAgreement) containerBase;
                // Non-numeric strings, 0 and negative numbers leave the metadata id unset.
                if (containerItem.getMetadataIdString() != null && containerItem.getMetadataIdString().length() > 0) {
                    Integer metadataId = 0;
                    try {
                        metadataId = Integer.valueOf(containerItem.getMetadataIdString());
                    } catch (NumberFormatException ignore) {
                    }
                    if (metadataId > 0) {
                        containerItem.setMetadataId(metadataId);
                    }
                }
            } else if (containerBase instanceof ContainerSignature) {
                ContainerSignature containerItem = (ContainerSignature) containerBase;
                // Same rule as for agreements: only a positive integer string sets the metadata
                // id.
                if (containerItem.getMetadataIdString() != null && containerItem.getMetadataIdString().length() > 0) {
                    Integer metadataId = 0;
                    try {
                        metadataId = Integer.valueOf(containerItem.getMetadataIdString());
                    } catch (NumberFormatException ignore) {
                    }
                    if (metadataId > 0) {
                        containerItem.setMetadataId(metadataId);
                    }
                }
            } else if (containerBase instanceof ContainerChatbot) {
                // Remove the chatbot from the menu
                chatbotContainer = (ContainerChatbot) containerBase;
                // The chatbot is taken out of the menu but remembered; with several chatbots the
                // last one processed is the one handed to the model.
                int idxOfChatbot = chatbotContainer.getParent().getChildren().indexOf(chatbotContainer);
                chatbotContainer.getParent().getChildren().remove(idxOfChatbot);
                chatbotContainer.setParent(null);
            } else if (containerBase instanceof ContainerChatbotConversation) {
                ContainerChatbotConversation containerItem = (ContainerChatbotConversation) containerBase;
                // As with tiles, only "1" turns the multiple and linked-only flags on.
                containerItem.setIsMultiple("1".equals(containerItem.getIsMultipleString()));
                containerItem.setIsLinkedOnly("1".equals(containerItem.getIsLinkedOnlyString()));
                try {
                    containerItem.setTriggeredAfter(containerItem.getTriggeredAfterString() != null ? sdf.parse(containerItem.getTriggeredAfterString()) : null);
                    containerItem.setTriggeredUntil(containerItem.getTriggeredUntilString() != null ? sdf.parse(containerItem.getTriggeredUntilString()) : null);
                } catch (Exception ignore) {
                }
            } else if (containerBase instanceof ContainerRating) {
                ContainerRating containerItem = (ContainerRating) containerBase;
                if (containerItem.getRecommendationsNames() != null) {
                    List<ContainerRecommendationsTile> recommendations = new ArrayList<ContainerRecommendationsTile>();
                    // Names are comma-separated and compared case-insensitively to a tile's link
                    // name or identifier; each name adds at most the first matching tile, and the
                    // list is only set when at least one tile was found.
                    for (String namesParting : containerItem.getRecommendationsNames().split(",")) {
                        for (ContainerBase target : allContainers) {
                            if (target instanceof ContainerRecommendationsTile) {
                                if ((namesParting.equalsIgnoreCase(target.getLinkName())) || (namesParting.equalsIgnoreCase(target.getIdentifier()))) {
                                    recommendations.add((ContainerRecommendationsTile) target);
                                    break;
                                }
                            }
                        }
                    }
                    if (recommendations.size() > 0) {
                        containerItem.setRecommendations(recommendations);
                    }
                }
            } else if (containerBase.getClass() == ContainerBase.class) {
                // Default containers should always be hidden
                containerBase.setIsHidden(true);
            }
        }

        // Store all missing resources
        ArrayList<ContentResource> missingResources = new ArrayList<ContentResource>(resources.values());
        // Sort resources on size
        if (missingResources.size() > 0) {
            // Ascending by size, so the smallest missing files come first in the project's missing
            // list.
            Collections.sort(missingResources, new Comparator<ContentResource>() {
                @Override
                public int compare(ContentResource lhs, ContentResource rhs) {
                    if (lhs.getSize() == rhs.getSize()) {
                        return 0;
                    } else if (lhs.getSize() < rhs.getSize()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }

        // Add missing resources into model project
        _model.getProject().getMissingResources().clear();
        // The collection is replaced as a whole; removals from it later trigger
        // observableCollectionDidRemoveObject here.
        _model.getProject().getMissingResources().addAll(missingResources);

        // Check rootContainer for the language container
        String languageIdentifier = getContext().getResources().getString(R.string.LanguageCode);
        if (rootContainer.getChildren().size() > 0) {
            for (int i = 0; i < rootContainer.getChildren().size(); i++) {
                ContainerBase child = (ContainerBase) rootContainer.getChildren().get(i);
                if (child instanceof ContainerLanguage) {
                    // The first language child is taken by default and then replaced by any child
                    // whose code matches. With children nl, en, fr and code "en" the result is en;
                    // with code "de" it stays nl.
                    if (_languageContainer == null || languageIdentifier.equals(((ContainerLanguage) child).getTwoDigitISOCode())) {
                        _languageContainer = (ContainerLanguage) child;
                    }
                }
            }
        }

        // Colours come from the chosen language container; without one, both stay 0 from the reset
        // at the top.
        if (_languageContainer != null) {
            // Set colors
            Styles.setColor1(convertStringToColor(_languageContainer.getColor1String()));
            Styles.setColor2(convertStringToColor(_languageContainer.getColor2String()));
        }
        if (_languageContainer != null) {
            // Get navigation
            ArrayList<ContainerNavigation> navigations = ContentHandler.getAllContainerFromParent(_languageContainer, ContainerNavigation.class);
            for (ContainerNavigation navigation : navigations) {
                // Only a navigation whose parent is not itself a navigation, the top of a
                // navigation tree, becomes the app navigation; nested ones are left in place.
                if (!(navigation.getParent() instanceof ContainerNavigation)) {
                    // Store navigation
                    _model.setNavigation(navigation);

                    // Delete navigation container
                    navigation.getParent().getChildren().remove(navigation);
                    navigation.setParent(null);

                    // Navigation property is overwrite by children
                    // So get children and give them the same navigation
                    List<ContainerBase> containerChildren = getVisibleContainersOfClass(ContainerBase.class);
                    // Containers carry their own navigation value, so each visible container is
                    // given the stored navigation explicitly.
                    if (containerChildren != null) {
                        for (ContainerBase child : containerChildren) {
                            child.setNavigation(navigation);
                        }
                    }
                    break;
                }
            }
        }

        // Set container content
        if (_languageContainer != null) {
            // The content container takes the language container's identifier before its content
            // is copied in.
            _model.getContainerContent().setIdentifier(_languageContainer.getIdentifier());
        }
        // Does nothing when no language container was found, leaving the content container with
        // whatever it held before.
        copyFromSourceContainerToTargetContainer(_languageContainer, _model.getContainerContent());

        // Set container chatbot
        _model.setContainerChatbot(chatbotContainer);

        // End transaction
        if (updateTimeline) {
            // Commits the removals and inserts of the Timeline rows as one unit.
            _database.endTransaction();
        }

        // Set timestamp
        _model.getProject().removePropertyChangeListener(this);
        // The saved timestamp is restored with the listener detached, so restoring it does not
        // start another save and reload; a missing setting means 0.
        String timestampString = baseHandlerSettingsLoad(DataHandler.SettingsKeyTimestamp);
        _model.getProject().setTimestamp(timestampString == null ? 0 : Integer.valueOf(timestampString));
        _model.getProject().addPropertyChangeListener(this);
    }

    /**
     * Copies display state from source to target: basic fields, type-specific fields when both
     * sides share the type, and a merged property list in which the source wins on equal names. A
     * null argument on either side makes it a no-op.
     */
    private void copyFromSourceContainerToTargetContainer(ContainerBase sourceContainer, ContainerBase targetContainer) {
        if (sourceContainer == null || targetContainer == null) {
            return;
        }

        // Parse container
        targetContainer.setContentType(sourceContainer.getContentType());
        targetContainer.setTitle(sourceContainer.getTitle());
        targetContainer.setChildren(sourceContainer.getChildren());
        targetContainer.setColorPreview(sourceContainer.getColorPreview());

        // Type-specific fields are only copied when both containers are of the same family;
        // otherwise only the basic fields and properties move.
        if (targetContainer instanceof ContainerSpeaker && sourceContainer instanceof ContainerSpeaker) {
            ContainerSpeaker sourceSpeaker = (ContainerSpeaker) sourceContainer;
            ContainerSpeaker targetSpeaker = (ContainerSpeaker) targetContainer;
            targetSpeaker.setSessions(sourceSpeaker.getSessions());
            targetSpeaker.setUserId(sourceSpeaker.getUserId());
        }
        if (targetContainer instanceof ContainerSession && sourceContainer instanceof ContainerSession) {
            ContainerSession sourceSession = (ContainerSession) sourceContainer;
            ContainerSession targetSession = (ContainerSession) targetContainer;
            targetSession.setStartsOn(sourceSession.getStartsOn());
            targetSession.setEndsOn(sourceSession.getEndsOn());
            targetSession.setSpeakers(sourceSession.getSpeakers());
        }
        if (targetContainer instanceof ContainerTimelineBase && sourceContainer instanceof ContainerTimelineBase) {
            ContainerTimelineBase sourceTimelineBase = (ContainerTimelineBase) sourceContainer;
            ContainerTimelineBase targetTimelineBase = (ContainerTimelineBase) targetContainer;
            // Timeline fields are copied only when the source has them, a nonzero date or non-null
            // resources, so a target's own values are not overwritten with empty ones.
            if (sourceTimelineBase.getTimelineDateShow() != 0) {
                targetTimelineBase.setTimelineDateShow(sourceTimelineBase.getTimelineDateShow());
            }
            if (sourceTimelineBase.getTimelineResourceIcon() != null) {
                targetTimelineBase.setTimelineResourceIcon(sourceTimelineBase.getTimelineResourceIcon());
            }
            if (sourceTimelineBase.getTimelineResourceImage() != null) {
                targetTimelineBase.setTimelineResourceImage(sourceTimelineBase.getTimelineResourceImage());
            }
        }

        // Combine the content properties
        ArrayList<ContentProperty> properties1 = new ArrayList(targetContainer.getProperties());
        // Each source property removes the first target property with the same name and is then
        // appended. Target [A1, B1] merged with source [B2, C2] gives [A1, B2, C2].
        for (ContentProperty propertyContainer : sourceContainer.getProperties()) {
            for (int i = 0; i < properties1.size(); i++) {
                ContentProperty prop = properties1.get(i);
                if(prop.getName().equals(propertyContainer.getName())){
                    properties1.remove(i);
                    break;
                }
            }
            properties1.add(propertyContainer);
        }

        // Set the combined properties as the properties of the target container
        targetContainer.setProperties(properties1);
    }

    /**
     * Accepts "r,g,b" or "a,r,g,b" integer strings. "10,20,30" gives an opaque colour (alpha 255)
     * and "128,10,20,30" gives alpha 128; null or fewer than three parts returns 0, and
     * non-numeric parts throw NumberFormatException.
     */
    protected int convertStringToColor(String colorString) {
        int color = 0;
        if (colorString != null) {
            String colorStringArray[] = colorString.split(",");
            if (colorStringArray.length >= 3) {
                // With four parts the first is alpha and the colour starts at index 1; with three
                // or more than four, reading starts at 0 and alpha is 255, so any extra parts are
                // ignored.
                int index = colorStringArray.length == 4 ? 1 : 0;
                int alpha = colorStringArray.length == 4 ? Integer.parseInt(colorStringArray[0]) : 255;
                int red = Integer.parseInt(colorStringArray[index++]);
                int green = Integer.parseInt(colorStringArray[index++]);
                int blue = Integer.parseInt(colorStringArray[index]);

                color = Color.argb(alpha, red, green, blue);
            }
        }
        return color;
    }

    /**
     * Null and empty both become 0; any other non-integer string throws NumberFormatException.
     */
    private Integer convertStringToInt(String valueString) {
        if (valueString == null || valueString.length() == 0) {
            return 0;
        }
        return Integer.parseInt(valueString);
    }

    /**
     * Commas are turned into dots, so a decimal comma is accepted: "52,5" parses as 52.5. Null
     * becomes 0.
     */
    private float convertStringToFloat(String valueString) {
        if (valueString == null) {
            return 0;
        }
        return Float.parseFloat(valueString.replace(",", "."));
    }

    /**
     * Returns (0, 0) for null or for anything that does not split into exactly two parts.
     */
    private CustomView.Point convertStringToPoint(String pointString) {
        if (pointString == null) {
            return new CustomView.Point(0, 0);
        }
        // Dots are turned into commas before splitting, so "120.40" gives the point (120, 40) just
        // as "120,40" does.
        String[] components = pointString.replace(".", ",").split(",");
        if (components.length != 2) {
            return new CustomView.Point(0, 0);
        }
        int x = (int) convertStringToFloat(components[0]);
        int y = (int) convertStringToFloat(components[1]);
        return new CustomView.Point(x, y);
    }

    /**
     * Parses "latitude,longitude"; null or anything other than two comma-separated parts leaves
     * the coordinate at (0, 0).
     */
    private ContainerMap.Coordinate convertStringToCoordinate(String pointString) {
        // Coordinate is an inner class, so a ContainerMap instance is needed only to construct it.
        ContainerMap containerMap = new ContainerMap();
        ContainerMap.Coordinate coordinate = containerMap.new Coordinate();
        coordinate.setLatitude(0);
        coordinate.setLongitude(0);
        if (pointString == null) {
            return coordinate;
        }
        String[] components = pointString.split(",");
        if (components.length != 2) {
            return coordinate;
        }
        double latitude = convertStringToFloat(components[0]);
        double longitude = convertStringToFloat(components[1]);
        coordinate.setLatitude(latitude);
        coordinate.setLongitude(longitude);
        return coordinate;
    }

    /**
     * Fills a timeline entry from the project container that has the same identifier: the
     * container itself, and its parent when the match is a plain timeline base.
     */
    private void loadTimelineBase(ContainerTimelineBase containerTimelineBase) {
        if (containerTimelineBase.getIdentifier() == null) {
            return;
        }
        ContainerBase containerBase = _allContainers.get(containerTimelineBase.getIdentifier());
        if (containerBase == null) {
            return;
        }
        // The entry is already that project container, so there is nothing to copy.
        if (containerBase == containerTimelineBase) {
            return;
        }

        // As we need to fill timelineBase with right properties
        ContainerBase parentContainer = containerBase;
        // A plain timeline base is only a date holder; its parent carries the title, children and
        // properties to show.
        if (containerBase.getClass() == ContainerTimelineBase.class) {
            parentContainer = (ContainerBase) containerBase.getParent();
        }
        // The timeline fields are copied first from the timeline base, then the parent's copy
        // overwrites the title, children, content type, preview colour and same-named properties.
        if (containerBase != parentContainer) {
            copyFromSourceContainerToTargetContainer(containerBase, containerTimelineBase);
        }
        copyFromSourceContainerToTargetContainer(parentContainer, containerTimelineBase);
    }

    /**
     * Gives a contact list without a title the title of a users container from the project; with
     * several, which one is used follows HashMap order and is not fixed.
     */
    private void loadUsers(ContainerUsers containerItem) {
        // Set the title of the contact list if there isn't any
        if (containerItem.getTitle() == null) {
            for (ContainerBase container : _allContainers.values()) {
                if (container instanceof ContainerUsers) {
                    containerItem.setTitle(container.getTitle());
                    break;
                }
            }
        }
    }

    private void unloadUsers(ContainerUsers containerItem) {
        // Code here when implementing a custom container
    }

    /**
     * Project help containers are left as they are; a help container created elsewhere takes its
     * content from the first help container found in the map.
     */
    private void loadHelp(ContainerHelp containerItem) {
        if (_allContainers.values().contains(containerItem)) {
            return;
        }
        for (ContainerBase container : _allContainers.values()) {
            if (container instanceof ContainerHelp) {
                copyFromSourceContainerToTargetContainer(container, containerItem);
                break;
            }
        }
    }

    private void unloadHelp(ContainerHelp containerItem) {
        // Code here when implementing a custom container
    }

    /**
     * Only an entry without an identifier is filled from the project's timeline container; one
     * with an identifier shows its own content.
     */
    private void loadTimeline(ContainerTimeline containerItem) {
        // If the custom identifier is not set , we want to show the timeline tile as container timeline
        //otherwise we want to show the custom one
        if (containerItem.getIdentifier() != null) {
            return;
        }
        for (ContainerBase container : _allContainers.values()) {
            if (container instanceof ContainerTimeline) {
                ContainerTimeline containerTimeline = (ContainerTimeline) container;
                // The item's own children are saved and put back after the copy, so it keeps its
                // entries while taking the other fields and properties from the project timeline.
                ArrayList<ContentContainer> children = containerItem.getChildren();
                copyFromSourceContainerToTargetContainer(containerTimeline, containerItem);
                containerItem.setChildren(children);
                break;
            }
        }
    }

    private void loadText(ContainerText containerItem) {
        // Replace all placeholders and set as new text
        containerItem.setText(textByReplacingPlaceholdersForContainer(containerItem, "Text"));
    }

    private void unloadTimelineBase(ContainerTimelineBase containerItem) {
        // Code here when implementing a custom container
    }

    // BASE HANDLER
    // protected

    // Initialize container
    @Override
    protected void initializeContainer(ContainerBase container) {
        super.initializeContainer(container);

        // Every moments container shows the children of the first moments container found in the
        // map, so a newly created one displays the project's moments.
        if (container instanceof ContainerMoments) {
            for (ContentContainer otherContainer : _allContainers.values()) {
                if (otherContainer instanceof ContainerMoments) {
                    container.setChildren(otherContainer.getChildren());
                    break;
                }
            }
        }
    }

    // Load container, copy content, set actions, data and size
    @Override
    protected void loadContainer(ContainerBase container) {
        // Runs after the base load, and creates commands that unloadContainer disposes again.
        super.loadContainer(container);

        // Set commands
        container.setCommandMoments(new RelayCommand(container, this));
        // Both commands are bound to this handler, so their checks and actions arrive in
        // relayCommandCanExecute and relayCommandExecute.
        container.setCommandPictures(new RelayCommand(container, this));

        // Set common properties
        if (_languageContainer != null) {
            container.setSharingTextTwitter(_languageContainer.getSharingTextTwitter());
        }
        // Each loaded container gets the app navigation stored during the last content load, which
        // may be null.
        container.setNavigation(_model.getNavigation());
        if (container instanceof ContainerTimelineBase) {
            ContainerTimelineBase containerTimelineBase = (ContainerTimelineBase) container;
            // Timeline entries are filled before the type-specific steps below.
            loadTimelineBase(containerTimelineBase);
        }

        // Specific container
        if (container instanceof ContainerUsers) {
            loadUsers((ContainerUsers) container);
        } else if (container instanceof ContainerHelp) {
            loadHelp((ContainerHelp) container);
        } else if (container instanceof ContainerTimeline) {
            loadTimeline((ContainerTimeline) container);
        } else if (container instanceof ContainerText) {
            loadText((ContainerText) container);
        } else if (container instanceof ContainerWebsite) {
            ContainerWebsite website = (ContainerWebsite) container;
            website.setCommandUncompress(new RelayCommand(container, this));
        } else if (container instanceof ContainerDashboard) {
            ContainerDashboard dashboard = (ContainerDashboard) container;
            dashboard.setCommandTabs(new RelayCommand(container, this));
        }
    }

    // Unload container and dispose its commands
    @Override
    protected void unloadContainer(ContainerBase container) {
        // Disposes the commands loadContainer created, matching them one for one.
        super.unloadContainer(container);

        // Dispose commands
        commandDispose(container.getCommandMoments());
        // Website and dashboard commands are disposed further down, for the same types that got
        // them in loadContainer.
        commandDispose(container.getCommandPictures());

        // Specific container
        if (container instanceof ContainerTimelineBase) {
            unloadTimelineBase((ContainerTimelineBase) container);
        }

        // Specific container
        if (container instanceof ContainerUsers) {
            unloadUsers((ContainerUsers) container);
        } else if (container instanceof ContainerHelp) {
            unloadHelp((ContainerHelp) container);
        } else if (container instanceof ContainerWebsite) {
            ContainerWebsite website = (ContainerWebsite) container;
            commandDispose(website.getCommandUncompress());
        } else if (container instanceof ContainerDashboard) {
            ContainerDashboard dashboard = (ContainerDashboard) container;
            commandDispose(dashboard.getCommandTabs());
        }
    }

    // Can select container action
    @Override
    public boolean canSelectContainer(ContainerBase container) {
        // A phone container is selectable only when its number matches the whole Patterns.PHONE
        // expression; a null number is not.
        if (container instanceof ContainerPhone) {
            ContainerPhone phone = (ContainerPhone) container;
            if (phone.getNumber() == null) {
                return false;
            }
            return android.util.Patterns.PHONE.matcher(phone.getNumber()).matches();
        }
        // Galleries can never be selected.
        if (container instanceof ContainerGallery) {
            return false;

        }
        if (container instanceof ContainerMap) {
            return true;
        }
        if (container instanceof ContainerLink) {
            ContainerLink link = (ContainerLink) container;
            // Each link type has its own rule; most special targets depend on whether the matching
            // command of the content container exists and can execute.
            switch (link.getType()) {
                case Unknown:
                    // An Unknown link is selectable only when its target name still resolves to a
                    // container through identifier or link name lookup.
                    return link.getTargetName() != null && createContainerWithIdentifierAll(link.getTargetName()) != null;
                case Website:
                    return true;
                case QRCode:
                case Agenda:
                case Contacts:
                case Dashboard:
                case Tabs:
                    // Do not allow to push the same container and deeplinking to the dashboard should not be possible as well
                    return !(_model.getOpenedContainers().peek() instanceof ContainerDashboard);
                // Hidden when the profile is already on top of the opened-container stack.
                case Profile:
                    // Do not allow to push the same container and deeplinking to the profile should not be possible as well
                    return !(_model.getOpenedContainers().peek() instanceof ContainerProfile);
                case Logout:
                    // Logging out is offered only to an authenticated user.
                    return _model.getUser().getIsAuthenticated();
                case Pictures:
                    return _model.getContainerContent().getCommandPictures() != null && _model.getContainerContent().getCommandPictures().canExecute(null);
                case Moments:
                    return _model.getContainerContent().getCommandMoments() != null && _model.getContainerContent().getCommandMoments().canExecute(null);
                case Inbox:
                    return _model.getContainerContent().getCommandInbox() != null && _model.getContainerContent().getCommandInbox().canExecute(null);
                case Container:
                    // Delegates to the general check for the resolved target container.
                    return canSelectContainerAll(link.getTarget());
                case Home:
                    return _model.getContainerContent().getCommandHome() != null && _model.getContainerContent().getCommandHome().canExecute(null);
                case Search:
                    return _model.getContainerContent().getCommandSearch() != null && _model.getContainerContent().getCommandSearch().canExecute(null);
                case Feed:
                    return _model.getContainerContent().getCommandFeed() != null && _model.getContainerContent().getCommandFeed().canExecute(null);
                case FeedPost:
                    return _model.getContainerContent().getCommandPost() != null && _model.getContainerContent().getCommandPost().canExecute(null);
                case Notifications:
                    return _model.getContainerContent().getCommandNotifications() != null && _model.getContainerContent().getCommandNotifications().canExecute(null);
                case Chatbot:
                    // The chatbot link is usable only when the fixed chatbot identifier resolves
                    // to a container, and not while a chatbot conversation is on top.
                    ContainerBase c = createContainerWithIdentifierAll("d992bf34-ad3a-5879-ddcd-3a5a971ba43f");
                    if (c == null) {
                        return false;
                    }
                    return !(_model.getOpenedContainers().peek() instanceof ContainerChatbotConversation);
                case Concierge:
                    int rows = 0;
                    // The concierge is offered only when the Users table has a row with identifier
                    // 'concierge', and hidden while a chat with that target is on top.
                    rows = _database.rowCount("Users", "identifier='concierge'");
                    if (rows == 0) {
                        return false;
                    }
                    // Do not show concierge if we are already in the concierge
                    return !(_model.getOpenedContainers().peek() instanceof ContainerChat) || !"concierge".equals(((ContainerChat) _model.getOpenedContainers().peek()).getTargetIdentifier());
                case Scan:
                    return _model.getContainerContent().getCommandScan() != null && _model.getContainerContent().getCommandScan().canExecute(null);
            }
        }
        if (container instanceof ContainerLocation) {
            return true;
        }
        if (container instanceof ContainerWebsite) {
            ContainerWebsite website = (ContainerWebsite) container;
            // A website with a ZIP file is selectable even without a path; otherwise it needs a
            // path.
            if (website.getFilePathZIP() != null) {
                return true;
            }
            return website.getPath() != null;
        }
        if (container instanceof ContainerPDF) {
            ContainerPDF containerPDF = (ContainerPDF) container;
            // A PDF is selectable only when its file exists on disk; otherwise it falls through to
            // the general rule at the end.
            if (containerPDF.getFilePathPDF() != null && new File(containerPDF.getFilePathPDF()).exists()) {
                return true;
            }
        }
        if (container instanceof ContainerSession) {
            // Sessions are selectable only when they have child containers to show.
            return container.getChildren().size() > 0;
        }
        // Subclasses of ContainerFolder are always selectable, while the plain folder class goes
        // through the general rule.
        if (container instanceof ContainerFolder && container.getClass() != ContainerFolder.class) {
            return true;
        }
        if (container instanceof ContainerScan) {
            return true;
        }
        if (container instanceof ContainerImage || container instanceof ContainerVideo) {
            return true;
        }

        // General rule: selectable when the container has no identifier or is not one of the
        // loaded project containers, or when it has children; a loaded project container with no
        // children is not selectable.
        return container.getIdentifier() == null || !_allContainers.containsKey(container.getIdentifier()) || container.getChildren().size() > 0;
    }

    // Select container action
    @Override
    public boolean selectContainer(ContainerBase container) {
        if (container instanceof ContainerPhone) {
            ContainerPhone containerItem = (ContainerPhone) container;

            // Ask for permissions
            final String permissions[] = new String[]{Manifest.permission.CALL_PHONE};
            // All listed permissions must already be granted before the call is started.
            boolean hasPermissions = true;
            for (String permission : permissions) {
                if (!baseHandlerPermissionIsGranted(permission)) {
                    hasPermissions = false;
                    break;
                }
            }

            // Without permission the container is kept and the request started;
            // baseHandlerPermissionResult calls this method again once the user grants it.
            if (!hasPermissions) {
                // Store the phone container that should be selected once all permissions are granted
                _phonePermissionIsRequestedFor = containerItem;

                // Request permissions
                baseHandlerPermissionRequest(permissions);
            } else {
                // Permissions are set
                // Start intent for default dialer application
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", containerItem.getNumber(), null));
                // ACTION_CALL dials the number directly; any failure to start it is only printed.
                try {
                    MainActivity.getSharedActivity().startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return true;
        }

        if (container instanceof ContainerPDF) {
            ContainerPDF containerItem = (ContainerPDF) container;
            // The PDF is shown through a copy in the cache directory whose name is the stored file
            // name plus ".pdf", so "abc" becomes "abc.pdf".
            File fileToView = new File(containerItem.getFilePathPDF());
            // Because the PDF can have a different extension on the server
            // We will copy this file to cachedirectory and add the extension .pdf to ensure that it opens correctly
            File fileWithExtension = new File(Globals.directoryCache(), fileToView.getName() + ".pdf");
            // The copy is made once; an existing cached copy is reused.
            if (!fileWithExtension.exists()) {
                Globals.copy(fileToView, fileWithExtension);
            }
            // If the copy could not be made, the selection still counts as handled, but nothing is
            // opened.
            if (!fileWithExtension.exists()) {
                return true;
            }

            // FileProvider requires the authority to match a provider declared in the app
            // manifest, here the package name plus ".provider"; the read grant lets the viewer app
            // open the file.
            Uri fileProviderURI = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", fileWithExtension);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileProviderURI, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                MainActivity.getSharedActivity().startActivity(intent);
            } catch (ActivityNotFoundException notFoundException) {
                Toast.makeText(getContext(), R.string.NoAppForPDF, Toast.LENGTH_LONG).show();
            }
            // The PDF is pushed onto the opened-container stack even when no viewer app was found.
            _model.getOpenedContainers().push(containerItem);
            return true;
        }

        if (container instanceof ContainerLink) {
            ContainerLink link = (ContainerLink) container;
            switch (link.getType()) {
                // An Unknown link first tries to resolve its target name to a container and select
                // it through the content container's select command.
                case Unknown:
                    if (link.getTargetName() != null) {
                        // A resolved container that the select command refuses is not opened as a
                        // URL; the selection still counts as handled.
                        ContainerBase targetContainer = createContainerWithIdentifierAll(link.getTargetName());
                        if (targetContainer != null && _model.getContainerContent().getCommandSelect() != null && _model.getContainerContent().getCommandSelect().canExecute(targetContainer)) {
                            _model.getContainerContent().getCommandSelect().execute(targetContainer);
                            return true;
                        }
                        // A container that the select command refuses is no URL to open.
                        if (targetContainer != null) {
                            return true;
                        }
                    }
                    // An Unknown link that resolves to no container reaches the fallback below,
                    // which opens the target name as a URL.
                    break;
                case QRCode:
                case Agenda:
                case Contacts:
                case Dashboard:
                case Tabs:
                    // QRCode, Agenda, Contacts, Dashboard and Tabs all open a new dashboard,
                    // titled from the link, that differs only in its starting tab.
                    ContainerDashboard containerDashboard = new ContainerDashboard();
                    initializeContainerAll(containerDashboard);
                    containerDashboard.setTitle(link.getTitle());
                    switch (link.getType()) {
                        case QRCode:
                            containerDashboard.setTabVisibleAtStart(ContainerDashboard.Tabs.QRCode);
                            break;
                        case Agenda:
                            containerDashboard.setTabVisibleAtStart(ContainerDashboard.Tabs.Agenda);
                            break;
                        case Contacts:
                            containerDashboard.setTabVisibleAtStart(ContainerDashboard.Tabs.Contacts);
                            break;
                        case Tabs:
                            containerDashboard.setTabVisibleAtStart(ContainerDashboard.Tabs.Tabs);
                            break;
                        // The Dashboard type itself has no tab of its own and starts on the
                        // agenda.
                        default:
                            containerDashboard.setTabVisibleAtStart(ContainerDashboard.Tabs.Agenda);
                            break;
                    }
                    if (_model.getContainerContent().getCommandSelect() != null && _model.getContainerContent().getCommandSelect().canExecute(containerDashboard)) {
                        _model.getContainerContent().getCommandSelect().execute(containerDashboard);
                    }
                    return true;
                case Profile:
                    ContainerProfile containerProfile = new ContainerProfile();
                    initializeContainerAll(containerProfile);
                    if (_model.getContainerContent().getCommandSelect() != null && _model.getContainerContent().getCommandSelect().canExecute(containerProfile)) {
                        _model.getContainerContent().getCommandSelect().execute(containerProfile);
                    }
                    return true;
                // A temporary profile is created and fully loaded only to obtain its logout
                // command, which is then executed.
                case Logout:
                    containerProfile = new ContainerProfile();
                    initializeContainerAll(containerProfile);
                    loadContainerAll(containerProfile);
                    if (containerProfile.getCommandLogout() != null && containerProfile.getCommandLogout().canExecute(null)) {
                        containerProfile.getCommandLogout().execute(null);
                    }
                    return true;
                case Website:
                    // The target name is opened as given by whichever app handles the URL.
                    Uri url = Uri.parse(link.getTargetName());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(url);

                    MainActivity.getSharedActivity().startActivity(intent);
                    return true;
                case Pictures:
                    _model.getContainerContent().getCommandPictures().execute(null);
                    return true;
                case Moments:
                    _model.getContainerContent().getCommandMoments().execute(null);
                    return true;
                case Inbox:
                    _model.getContainerContent().getCommandInbox().execute(null);
                    return true;
                // Container links go through the user's select command rather than the content
                // container's one.
                case Container:
                    if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(link.getTarget())) {
                        _model.getUser().getCommandSelect().execute(link.getTarget());
                    }
                    return true;
                case Home:
                    _model.getContainerContent().getCommandHome().execute(null);
                    return true;
                case Search:
                    _model.getContainerContent().getCommandSearch().execute(null);
                    return true;
                case Feed:
                    _model.getContainerContent().getCommandFeed().execute(null);
                    return true;
                case FeedPost:
                    _model.getContainerContent().getCommandPost().execute(null);
                    return true;
                case Notifications:
                    _model.getContainerContent().getCommandNotifications().execute(null);
                    return true;
                // Opens the chatbot by its fixed identifier when it resolves to a container and
                // the select command accepts it.
                case Chatbot:
                    ContainerBase c = createContainerWithIdentifierAll("d992bf34-ad3a-5879-ddcd-3a5a971ba43f");
                    if (c == null) {
                        return true;
                    }
                    if (_model.getContainerContent().getCommandSelect().canExecute(c)) {
                        _model.getContainerContent().getCommandSelect().execute(c);
                    }
                    return true;
                case Concierge:
                    // Opens the concierge container when the identifier "concierge" resolves to
                    // one.
                    ContainerBase concierge = createContainerWithIdentifierAll("concierge");
                    if (concierge == null) {
                        return true;
                    }
                    if (_model.getContainerContent().getCommandSelect().canExecute(concierge)) {
                        _model.getContainerContent().getCommandSelect().execute(concierge);
                    }
                    return true;
                case Scan:
                    _model.getContainerContent().getCommandScan().execute(null);
                    return true;
            }
            // If the target isn't a container in the project
            // We try to open it in the default browser
            if (link.getTarget() != null) {
                // Only an Unknown link that resolved to nothing, or a type the switch does not
                // handle, reaches this point; with a target object set, its selection goes through
                // the user's select command and a refusal is reported as false.
                if (!_model.getUser().getCommandSelect().canExecute(link.getTarget())) {
                    return false;
                }
                _model.getUser().getCommandSelect().execute(link.getTarget());
            } else {
                // Otherwise the target name is treated as a URL and opened in an external app.
                Uri url = Uri.parse(link.getTargetName());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(url);

                MainActivity.getSharedActivity().startActivity(intent);
            }
            return true;
        }
        if (container instanceof ContainerWebsite) {
            ContainerWebsite website = (ContainerWebsite) container;

                // A website with a non-empty path and the open-external flag is opened in another
                // app; the branch has no return, so every website also goes on to the base handler
                // at the end.
                if (website.getPath() != null && !website.getPath().isEmpty()) {
                    if(website.getOpenExternal()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(website.getPath()));
                        MainActivity.getSharedActivity().startActivity(intent);
                    }
                }
        }
        if (container instanceof ContainerLocation) {
            ContainerLocation containerItem = (ContainerLocation) container;

            Intent intent;
            // With coordinates the maps query carries them; without, only the maps start page is
            // opened.
            if (containerItem.hasLocationInformation()) {
                // Locale.US keeps a decimal point in the numbers on any device language; %f writes
                // six decimals, so 52.1 and 4.3 become 52.100000,4.300000.
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", containerItem.getLatitude(), containerItem.getLongitude())));
            } else {
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps"));
            }

            try {
                MainActivity.getSharedActivity().startActivity(intent);
            } catch (ActivityNotFoundException notFoundException) {
                Toast.makeText(getContext(), R.string.NoAppForMap, Toast.LENGTH_LONG).show();
            }
            // A missing maps app is reported with a toast; the selection is still handled.
            return true;
        }
        // All container types not handled above are left to the base handler.
        return super.selectContainer(container);
    }

    // ContainerWithIdentifier method
    @Override
    protected ContainerBase createContainerWithIdentifier(String identifier) {
        // An exact identifier match wins over any link name match.
        if (_allContainers != null && _allContainers.containsKey(identifier)) {
            return _allContainers.get(identifier);
        }
        // If there isn't a match in the identifier, we will try to find a match in the linkName
        for (ContainerBase c : _allContainers.values()) {
            // Containers without a link name are skipped, so an empty identifier never matches an
            // unnamed container.
            if (c.getLinkName() == null || c.getLinkName().length() == 0) {
                continue;
            }
            // Link names compare case-insensitively; with several matches the one returned follows
            // HashMap iteration order.
            if (c.getLinkName().equalsIgnoreCase(identifier)) {
                return c;
            }
        }

        return null;
    }

    // BaseHandler method
    @Override
    protected void baseHandlerPermissionResult(String permission, boolean isGranted) {
        // The base handler processes the result before the pending call is resumed.
        super.baseHandlerPermissionResult(permission, isGranted);

        // Any permission result, granted or not, ends the pending phone request; a denial drops
        // it.
        if (_phonePermissionIsRequestedFor != null) {
            ContainerPhone containerItem = _phonePermissionIsRequestedFor;
            // Cleared before selectContainer runs again, so that if the permission still looks
            // missing, the new request can store the container anew.
            _phonePermissionIsRequestedFor = null;
            if (isGranted) {
                selectContainer(containerItem);
            }
        }
    }

    // RelayCommands method
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        // Check action
        ContainerBase base = (ContainerBase) command.getObject();
        // Commands are compared by identity with the command objects stored on the container they
        // were created for.
        if (command == base.getCommandMoments()) {
            // Moments cannot be opened while moments are already on top, and the command is only
            // available when the first moments container found has children.
            if (_model.getOpenedContainers().peek() instanceof ContainerMoments) {
                return false;
            }
            for (ContentContainer c : _allContainers.values()) {
                if (c instanceof ContainerMoments) {
                    return c.getChildren().size() > 0;
                }
            }
            return false;
        }
        // Pictures can be opened unless the pictures screen is already on top.
        if (command == base.getCommandPictures()) {
            return !(_model.getOpenedContainers().peek() instanceof ContainerPictures);
        }

        if (base instanceof ContainerWebsite) {
            ContainerWebsite containerItem = (ContainerWebsite) base;
            // Uncompressing needs a ZIP path that points to an existing file.
            if (command == containerItem.getCommandUncompress()) {
                if (containerItem.getFilePathZIP() == null) {
                    return false;
                }
                // The ZIP file has to exist
                if (!new File(containerItem.getFilePathZIP()).exists()) {
                    return false;
                }
                return true;
            }
        } else if (command.getObject() instanceof ContainerDashboard) {
            ContainerDashboard containerItem = (ContainerDashboard) command.getObject();
            if (command == containerItem.getCommandTabs()) {
                // The tabs command is available only when loading collected at least one dashboard
                // tab.
                return _dashboardTabs != null && _dashboardTabs.size() != 0;
            }
        }

        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter) {
        // The base handler executes first; the actions below are then matched by command identity.
        super.relayCommandExecute(command, parameter);

        // Execute action
        ContainerBase base = (ContainerBase) command.getObject();
        // Moments are shown through the base handler's lookup by class.
        if (command == base.getCommandMoments()) {
            showContainerWithClass(ContainerMoments.class);
        } else if (command == base.getCommandPictures()) {
            // Check if pictures container is already opened
            for (ContainerBase container : _model.getOpenedContainers()) {
                // If a pictures screen is anywhere in the opened stack, the stack is popped back
                // to it instead of opening a second one.
                if (container instanceof ContainerPictures) {
                    _model.getOpenedContainers().popTo(container);
                    return;
                }
            }
            // Pictures container is not opened, get container or create new
            ContainerPictures containerPictures = null;
            if (_allContainers != null) {
                // A pictures container from the project is preferred; otherwise one is created and
                // titled from the string resources.
                for (ContainerBase c : _allContainers.values()) {
                    if (c instanceof ContainerPictures) {
                        containerPictures = (ContainerPictures) c;
                        break;
                    }
                }
            }
            if (containerPictures == null) {
                containerPictures = new ContainerPictures();
                containerPictures.setTitle(getContext().getString(R.string.PicturesNavigationTitle));
                initializeContainerAll(containerPictures);
            }
            // Select container
            base.getCommandSelect().execute(containerPictures);
        } else if (base instanceof ContainerWebsite) {
            ContainerWebsite containerItem = (ContainerWebsite) base;

            if (command == containerItem.getCommandUncompress()) {
                // The ZIP is unpacked into a cache folder named after the ZIP's base name, so
                // site.zip goes to cache/site.
                File directory = new File(Globals.directoryCache(), FilenameUtils.getBaseName(containerItem.getFilePathZIP()));
                // An existing folder is reused, so a ZIP is only unpacked the first time.
                if (!directory.exists()) {
                    baseHandlerZipUncompress(new File(containerItem.getFilePathZIP()), directory, false);
                }
                // The folder path is set even when it was already present, so the website always
                // learns where its unpacked files are.
                containerItem.setFilePathZIPUncompressed(directory.getAbsolutePath());
            }
        } else if (command.getObject() instanceof ContainerDashboard) {
            ContainerDashboard containerItem = (ContainerDashboard) command.getObject();
            if (command == containerItem.getCommandTabs()) {
                // Hands the dashboard the tabs collected during the last content load, which may
                // be null.
                containerItem.setTabs(_dashboardTabs);
            }
        }
    }

    // ObservableCollection listener method
    @Override
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> observableCollection, Object object) {
        // The base handler is notified first; then only removals from the project's
        // missing-resources list are handled here.
        super.observableCollectionDidRemoveObject(observableCollection, object);

        // Removal from this list means a download has finished or been dropped; only an existing
        // file leads to a refresh.
        if (observableCollection == _model.getProject().getMissingResources()) {
            ContentResource resource = (ContentResource) object;

            // If file now exists, refresh all properties with same resource
            File file = new File(resource.getValue());
            if (!file.exists()) {
                return;
            }

            // Every container property with the same hash is notified by name, so views showing
            // that resource reload it, even in several containers.
            for (ContainerBase container : _allContainers.values()) {
                for (ContentProperty property : container.getProperties()) {
                    if (property instanceof ContentResource) {
                        ContentResource otherResource = (ContentResource) property;
                        if (otherResource.getHash().equals(resource.getHash())) {
                            // Notify that this content property has been loaded or altered
                            container.notify(otherResource.getName());
                        }
                    }
                }
            }
        }
    }

    // IContentHandlerDataSource method
    @Override
    public ContentContainer createContainerForType(String type) {
        // Maps XML type names to container classes; a few names are aliases for classes with other
        // names.
        ContentContainer container = null;
        // The "Language" type produces a ContainerContent.
        if (type.equals("Language")) {
            container = new ContainerContent();
        } else if ("GeoFencing".equals(type)) {
            container = new ContainerBeacon();
        } else if ("Photobooth".equals(type)) {
            container = new ContainerMoments();
        } else if ("ChatbotMessageSurvey".equals(type)) {
            container = new ContainerChatbotMessage();
        } else if ("ChatbotAnswerSurvey".equals(type) || "ChatbotAnswerSeller".equals(type)) {
            container = new ContainerChatbotAnswerOption();
        } else if ("ChatbotAnswerQuestion".equals(type)) {
            container = new ContainerChatbotAnswerInput();
        } else {
            Class containerClass = null;
            try {
                // Other types are found by name: "Map" turns the ContainerBase class name into the
                // ContainerMap class name in the same package.
                containerClass = Class.forName(ContainerBase.class.getName().replace("Base", type));
            } catch (Exception ignore) {
            }
            if (containerClass != null) {
                try {
                    // A class that is missing, cannot be instantiated or is not a ContainerBase is
                    // caught here and leaves container null.
                    container = (ContainerBase) containerClass.newInstance();
                } catch (Exception ignore) {
                }
            }
            // Unknown types fall back to a plain ContainerBase, which loading hides.
            if (container == null) {
                container = new ContainerBase();
            }
        }
        return container;
    }

    // PropertyChangeListener
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The base handler sees every change first.
        super.propertyChange(evt);

        // If the handler is already has been disposed
        if (this._model == null) {
            return;
        }

        // User changes reload content when categories, authentication or a completed login state
        // change; project timestamp changes are persisted and then reloaded.
        if (evt.getSource() == _model.getUser()) {
            if (evt.getPropertyName().equals("metadatas")) {
                // Category metadata is only acted on once login has completed.
                if (_model.getUser().getState() == ContainerLogin.StateCompleted) {
                    String categories = _model.getUser().getValueForMetadata(Users.MetadataCategories);
                    // There might not be any metadata loaded for categories
                    // If current is null and current database content is null too, we do nothing
                    if (categories == null && _categoriesContentIsLoadedFor == null) {
                        // Null on both sides means nothing changed.
                        return;
                    }
                    // If categories is not null and equal to current we do nothing
                    if (categories != null && _categoriesContentIsLoadedFor != null) {
                        // Equal strings mean the content is already filtered for these categories;
                        // any other combination, including one side being null, reloads.
                        if (categories.equals(_categoriesContentIsLoadedFor)) {
                            return;
                        }
                    }

                    // Reload content
                    loadContentAndUpdateTimeline(true);
                }
            } else if (evt.getPropertyName().equals("isAuthenticated")) {
                // Signing in or out reloads, which clears the content for an unauthenticated user.
                loadContentAndUpdateTimeline(true);
            } else if (evt.getPropertyName().equals("state")) {
                // A reload happens only when the state reaches completed login, not on other state
                // changes.
                if (_model.getUser().getState() == ContainerLogin.StateCompleted) {
                    loadContentAndUpdateTimeline(true);
                }
            }
        } else if (evt.getSource() == _model.getProject()) {
            // Only timestamp changes from outside reach this branch, because the load detaches the
            // listener while it sets the timestamp itself.
            if (evt.getPropertyName().equals("timestamp")) {
                // The new timestamp is saved before the reload, because the reload zeroes it and
                // then restores it from this setting.
                baseHandlerSettingsSave(DataHandler.SettingsKeyTimestamp, String.valueOf(_model.getProject().getTimestamp()));
                loadContentAndUpdateTimeline(true);
            }
        }
    }
}
