/*
 * Turns an XML configuration document into a UCConfiguration object, and along the way writes
 * several values into UCSharedPreference and CallSettings. loadConfigFromString is the only public
 * method: it requires config and name elements, builds the object from the first protocols element
 * (SIP, XDM, XMPP, XSI and voicemail parts), then layers the services and settings elements onto
 * that same object, recomputing video preferences after each. Every lookup uses
 * getElementsByTagName, which searches all descendants rather than direct children, so the first
 * match in document order wins. A missing element or an empty attribute usually leaves the
 * object's current value, while some steps write an explicit default before reading.
 */
package com.belrito.android.common.configuration;

import android.text.TextUtils;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.utils.XMLUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.CommonFunction;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static parse steps; the state they share is the UCConfiguration instance passed from
 * method to method, plus the preference stores and the CallSettings singleton they write into
 * directly.
 */
public class UCConfigurationParser {

    private static final String TAG = Log.getTagClient(UCConfigurationParser.class);

    /**
     * Milliseconds: 120 * 1000 = 120000. Used only when gps-location-update is empty or does not
     * parse as a long; a parsed value is stored as written, with no unit conversion.
     */
    private static final long DEFAULT_GPS_TIME = 120 * 1000; // 2 min

    /**
     * The standard SIP port. It is the default for the registrar port, the proxy port and, when
     * preferred-port fails to parse, the local port.
     */
    private static final int DEFAULT_SIP_PORT = 5060;

    /**
     * Returns null when the document has no config element, no name element, or no protocols
     * element whose first match is an Element. Otherwise it returns the protocol-derived object
     * with services and settings applied. An IOException from document creation passes through,
     * and unchecked number-format errors from the helpers are not caught here either.
     */
    public static UCConfiguration loadConfigFromString(final String configString) throws IOException {

        final Document doc = XMLUtils.createDocument(configString, false);
        // Stays null unless the protocols step produces an object; the services and settings steps
        // both check it, so neither runs on a failed load.
        UCConfiguration config = null;

        String configName = null;
        NodeList nodeList = doc.getElementsByTagName("config");
        // if no config, just return loading failed
        if (nodeList == null || nodeList.getLength() == 0) {
            return null;
        } else {
            // The name search covers the whole document, so the first name element in document
            // order is used wherever it is nested.
            nodeList = doc.getElementsByTagName("name");
            if (nodeList != null && nodeList.getLength() != 0) {
                configName = nodeList.item(0).getTextContent();
            } else {
                // config is still null at this point, so this has the same effect as the null
                // return above.
                return config;
            }
        }

        // Only the first protocols element is parsed; any later ones are ignored.
        nodeList = doc.getElementsByTagName("protocols");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node configNode = nodeList.item(0);
            if (configNode instanceof Element) {
                final Element protocolConfigElement = (Element) configNode;
                config = parseProtocolsConfigElement(protocolConfigElement);
                if (config != null) {
                    // The name and where values are written here, after protocol parsing has built
                    // the object, so the protocol helpers never see or overwrite them.
                    config.setWhere(2);
                    config.setName(configName);
                }
            }
        }

        if (config != null) {
            // Services are parsed only once a protocol-derived object exists, because they modify
            // that object rather than create one.
            nodeList = doc.getElementsByTagName("services");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Node configNode = nodeList.item(0);
                if (configNode instanceof Element) {
                    final Element servicesElement = (Element) configNode;
                    parseServicesConfigElement(servicesElement, config);
                }
            }

            // Runs after the services pass so the video preference decision sees whatever that
            // pass set on the object, including the video enabled flag and the SIP credentials
            // read earlier.
            generateVideoProperties(config);
        }

        if (config != null) {
            // The settings element is optional; when it is absent the object keeps its
            // services-derived values.
            nodeList = doc.getElementsByTagName("settings");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Node configNode = nodeList.item(0);
                if (configNode instanceof Element) {
                    final Element servicesElement = (Element) configNode;
                    parseSettingsConfigElement(servicesElement, config);
                }
            }

            // Repeats the same preference writes from the final object state, so whichever run
            // happens last determines the stored video preferences.
            generateVideoProperties(config);
        }

        return config;
    }

    /**
     * Reads only the enabled attribute of the first show-welcome-dialog element.
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1" become
     * false, while a missing or empty attribute leaves the current value.
     */
    private static void parseSettingsConfigElement(final Element settingsElement, final UCConfiguration config) {
        final NodeList nodeList = settingsElement.getElementsByTagName("show-welcome-dialog");
        if (nodeList != null && nodeList.getLength() != 0) {
            final Node node = nodeList.item(0);
            if (node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0) {
                final Node enableNode = node.getAttributes().getNamedItem("enabled");
                if (enableNode != null) {
                    final String e = enableNode.getNodeValue();
                    if (!TextUtils.isEmpty(e)) {
                        config.setWelcomeDialogEnabled(Boolean.parseBoolean(e));
                    }
                }
            }
        }
    }

    private static void generateVideoProperties(UCConfiguration config) {
        // Case split: with video off in the config or no SIP credentials, both preferences are
        // cleared; otherwise the camera count decides, and with cameras present the build-time
        // white-list flag picks how the video-call preference is set.
        if (!config.isVideoConfigEnabled() || !config.hasSipCredentials()) {
            UCSharedPreference.setVideoSetting(false);
            UCSharedPreference.setVideocallEnabled(false);
        } else {
            // A device with zero cameras cannot offer video, so a count of 0 sends control to the
            // branch that clears both preferences even when the configuration allows video.
            int numberOfCameras = ClientCommonApplication.getInstance().getNumberOfCameras();
            if (numberOfCameras > 0) {
                UCSharedPreference.setVideoSetting(true);

                // With the white-list build flag on, only a white-listed device gets video calls
                // switched on unconditionally.
                if (UCBuildTimeProperties.IS_VIDEO_WHITE_LIST_ENABLED) {
                    if (ClientCommonApplication.getInstance().isDeviceInVideoWhiteList()) {
                        UCSharedPreference.setVideocallEnabled(true);
                    } else {
                        // keep a video setting the user has saved
                        if (!UCSharedPreference.isVideocallSettingSaved()) {
                            // Forced off only when nothing has been saved; when the saved flag is
                            // set, the stored video-call value is left exactly as it was.
                            UCSharedPreference.setVideocallEnabled(false);
                        }
                    }
                } else {
                    // Without the white list, video calls are switched on and the saved flag is
                    // cleared, so a later run on the white-list path with a non-listed device
                    // would force the value off again.
                    UCSharedPreference.setVideocallEnabled(true);
                    UCSharedPreference.setVideocallSettingSaved(false);
                }
            } else {
                // Same result as the first branch: no usable camera means neither video preference
                // stays on.
                UCSharedPreference.setVideoSetting(false);
                UCSharedPreference.setVideocallEnabled(false);
            }
        }
    }

    /**
     * Always returns a fresh, non-null object, even when the protocols element holds none of the
     * recognised sub-elements; the null checks in the caller therefore only matter when protocols
     * itself is missing.
     */
    private static UCConfiguration parseProtocolsConfigElement(final Element protocolConfigElement) {

        final UCConfiguration configParams = new UCConfiguration();
        // Get protocols information from config file
        parseProtocolElements(protocolConfigElement, configParams);

        return configParams;
    }

    /**
     * The call-history and chat parts are applied whenever present. Everything else, including
     * emergency numbers, service settings, contacts and supplementary services, runs only when a
     * calls element exists, even though several of those lookups search the whole services element
     * rather than calls.
     */
    private static void parseServicesConfigElement(final Element servicesElement, final UCConfiguration config) {
        // Analyze call-logs tag
        NodeList callLogsList = servicesElement.getElementsByTagName("call-history");
        // Only the first call-history element is read, and only its enabled attribute; an absent
        // or empty attribute leaves the object's call-log flag unchanged.
        if (callLogsList != null && callLogsList.getLength() != 0) {
            final Node callLogsNode = callLogsList.item(0);
            if (callLogsNode != null && callLogsNode.getAttributes() != null && callLogsNode.getAttributes().getLength() > 0) {
                final Node enableNode = callLogsNode.getAttributes().getNamedItem("enabled");
                if (enableNode != null) {
                    final String e = enableNode.getNodeValue();
                    if (!TextUtils.isEmpty(e)) {
                        config.setCallLogsEnabled(Boolean.parseBoolean(e));
                    }
                }
            }
        }

        // Analyze chat tag
        NodeList chatNodeList = servicesElement.getElementsByTagName("chat");
        // Chat type and group chat are read only inside this block, so they depend on the chat
        // element existing and carrying at least one attribute.
        if (chatNodeList != null && chatNodeList.getLength() != 0) {

            final Node chatNode = chatNodeList.item(0);

            // For an Element this attribute map is never null; the length check means a bare chat
            // element with no attributes also skips group-chat parsing.
            if (chatNode.getAttributes() != null && chatNode.getAttributes().getLength() > 0) {
                Node enableNode = chatNode.getAttributes().getNamedItem("enabled");
                if (enableNode != null) {
                    final String e = enableNode.getNodeValue();
                    if (!TextUtils.isEmpty(e)) {
                        config.setChatEnabled(Boolean.parseBoolean(e));
                    }
                }

                // get chat type
                Node typeNode = chatNode.getAttributes().getNamedItem("type");
                if (typeNode != null) {
                    final String type = typeNode.getNodeValue();
                    if (!TextUtils.isEmpty(type)) {
                        // The type string is stored verbatim, with no check against a set of known
                        // values.
                        config.setChatType(type);
                    }
                }

                // The cast holds because getElementsByTagName returns only Element nodes.
                final Element chatElement = (Element) chatNode;
                final NodeList groupChatNodeList = chatElement.getElementsByTagName("group-chat");
                if (groupChatNodeList != null) {
                    // item(0) returns null on an empty list, which is why this checks the node
                    // rather than the list length.
                    final Node groupChatNode = groupChatNodeList.item(0);
                    if (groupChatNode != null && groupChatNode.getAttributes() != null && groupChatNode.getAttributes().getLength() > 0) {
                        enableNode = groupChatNode.getAttributes().getNamedItem("enabled");
                        if (enableNode != null) {
                            final String e = enableNode.getNodeValue();
                            if (!TextUtils.isEmpty(e)) {
                                config.setGroupChatEnabled(Boolean.parseBoolean(e));
                            }
                        }
                    }
                }
            }
        }

        final NodeList callsNodeList = servicesElement.getElementsByTagName("calls");
        // Everything from here to the end of the method is gated on a calls element; without one,
        // the remaining services settings keep their prior values.
        if (callsNodeList != null && callsNodeList.getLength() != 0) {

            final Node callsNode = callsNodeList.item(0);
            // Safe as a cast for the same reason as the chat element: tag-name lookups return
            // Elements only.
            final Element callsNodeElement = (Element) callsNode;

            // Analyze extended-call-control tag
            final NodeList extendedCallControlNodeList = callsNodeElement.getElementsByTagName("extended-call-control");
            if (extendedCallControlNodeList != null && extendedCallControlNodeList.getLength() > 0) {
                final Node extendedCallControl = extendedCallControlNodeList.item(0);
                // The two attributes are independent, so the control window flag can be set while
                // the main enabled flag is left untouched, and the reverse.
                if (extendedCallControl != null && extendedCallControl.getAttributes() != null && extendedCallControl.getAttributes().getLength() > 0) {
                    Node note = extendedCallControl.getAttributes().getNamedItem("enabled");
                    if (note != null) {
                        final String e = note.getNodeValue();
                        if (!TextUtils.isEmpty(e)) {
                            config.setExtendedCallControlEnabled(Boolean.parseBoolean(e));
                        }
                    }

                    note = extendedCallControl.getAttributes().getNamedItem("call-control-window");
                    if (note != null) {
                        final String e = note.getNodeValue();
                        if (!TextUtils.isEmpty(e)) {
                            config.setExtendedCallControlWindowEnabled(Boolean.parseBoolean(e));
                        }
                    }
                }

            }

            // Analyze video tag
            NodeList videoNoteList = callsNodeElement.getElementsByTagName("video");

            // Codecs are extracted even when the video element has no attributes, so a plain video
            // element holding codec children still updates the codec list.
            if (videoNoteList != null && videoNoteList.getLength() > 0) {
                Node videoNode = videoNoteList.item(0);
                if (videoNode != null) {
                    if (videoNode.getAttributes() != null && videoNode.getAttributes().getLength() > 0) {
                        Node note = videoNode.getAttributes().getNamedItem("enabled");
                        if (note != null) {
                            final String e = note.getNodeValue();
                            if (!TextUtils.isEmpty(e)) {

                                config.setVideoEnabled(Boolean.parseBoolean(e));
                            }
                        }
                    }

                    // A null result means no child nodes or no codec elements, and then neither
                    // the object nor the stored preference changes. A non-null list, even an empty
                    // one, replaces both.
                    ArrayList<String> videoCodecsArray = extractCodecs(config, videoNode);
                    if (videoCodecsArray != null) {
                        config.setVideoCodecsArray(videoCodecsArray);
                        // Stored as one semicolon-joined string: a list of H264 and VP8 becomes
                        // "H264;VP8", and an empty list becomes an empty string.
                        UCSharedPreference.setConfigVideoCodecs(ClientCommonApplication.getInstance(), TextUtils.join(";", videoCodecsArray));
                    }
                }
            }

            // Analyze audio tag
            NodeList audioNoteList = callsNodeElement.getElementsByTagName("audio");
            // Mirrors the video block. For example, codec names PCMU, G729, AMR-WB and OPUS give
            // the list PCMU, OPUS, because G729 contains "G72" and AMR-WB contains "AMR"; the
            // preference then holds "PCMU;OPUS".
            if (audioNoteList != null && audioNoteList.getLength() > 0) {
                Node audioNode = audioNoteList.item(0);
                if (audioNode != null) {
                    if (audioNode.getAttributes() != null && audioNode.getAttributes().getLength() > 0) {
                        Node note = audioNode.getAttributes().getNamedItem("enabled");
                        if (note != null) {
                            final String e = note.getNodeValue();
                            if (!TextUtils.isEmpty(e)) {

                                config.setAudioEnabled(Boolean.parseBoolean(e));
                            }
                        }
                    }

                    ArrayList<String> audioCodecsArray = extractCodecs(config, audioNode);
                    if (audioCodecsArray != null) {
                        config.setAudioCodecsArray(audioCodecsArray);
                        UCSharedPreference.setConfigAudioCodecs(ClientCommonApplication.getInstance(), TextUtils.join(";", audioCodecsArray));
                    }
                }
            }

            // Analyze call-pull tag
            NodeList callPullList = callsNodeElement.getElementsByTagName("call-pull");
            if (callPullList != null && callPullList.getLength() > 0) {

                // Only the first call-pull element and its enabled attribute are considered.
                Node callPullNode = callPullList.item(0);
                if (callPullNode != null && callPullNode.getAttributes() != null && callPullNode.getAttributes().getLength() > 0) {

                    Node note = callPullNode.getAttributes().getNamedItem("enabled");
                    if (note != null) {
                        final String e = note.getNodeValue();
                        if (!TextUtils.isEmpty(e)) {
                            config.setCallPullEnabled(Boolean.parseBoolean(e));
                        }
                    }
                }
            }

            // Analyze calls-circuit-switched tag
            callLogsList = servicesElement.getElementsByTagName("calls-circuit-switched");
            // Searches the whole services element, not just calls, and reuses the call-history
            // list variable, which is no longer needed at this point.
            if (callLogsList != null && callLogsList.getLength() != 0) {
                final Node callLogsNode = callLogsList.item(0);
                if (callLogsNode != null && callLogsNode.getAttributes() != null && callLogsNode.getAttributes().getLength() > 0) {
                    final Node enableNode = callLogsNode.getAttributes().getNamedItem("enabled");
                    if (enableNode != null) {
                        final String e = enableNode.getNodeValue();
                        if (!TextUtils.isEmpty(e)) {
                            config.setCallsCircuitSwitchedEnabled(Boolean.parseBoolean(e));
                        }
                    }
                }
            }

            // emergency numbers parsing
            ArrayList<String> emergencyNumbersArray = new ArrayList<String>();
            // emergency-number tags
            NodeList configEmergencyNumberList = servicesElement.getElementsByTagName("emergency-number");
            if (configEmergencyNumberList != null && configEmergencyNumberList.getLength() > 0) {

                // Each element's full text content is taken, so a number wrapped in whitespace
                // keeps that whitespace; only empty text is skipped.
                for (int i = 0; i < configEmergencyNumberList.getLength(); i++) {
                    Node emergencyNode = configEmergencyNumberList.item(i);

                    String emergencyText = emergencyNode.getTextContent();
                    if (!TextUtils.isEmpty(emergencyText)) {
                        emergencyNumbersArray.add(emergencyText);
                    }
                }
            }
            // emergency-dialing tag
            configEmergencyNumberList = servicesElement.getElementsByTagName("emergency-dialing");
            if (configEmergencyNumberList != null && configEmergencyNumberList.getLength() > 0) {

                // getChildNodes counts text nodes too, so an emergency-dialing element containing
                // only whitespace still passes this check, while an empty self-closed element does
                // not.
                NodeList nl = configEmergencyNumberList.item(0).getChildNodes();
                if (nl != null && nl.getLength() > 0) {
                  NodeList nonPhones = servicesElement.getElementsByTagName("non-phones");
                  // The warning-dialog and dialing-behavior values are read only when non-phones
                  // exists and has child nodes; the numbers list below does not depend on
                  // non-phones.
                  if (nonPhones != null && nonPhones.getLength() > 0) {
                    NodeList nonPhonesChilds = nonPhones.item(0).getChildNodes();
                    if (nonPhonesChilds != null && nonPhonesChilds.getLength() > 0)
                    {
                      NodeList showWarningDialog = servicesElement.getElementsByTagName("show-warning-dialog");
                      if (showWarningDialog != null
                          && showWarningDialog.getLength() > 0)
                      {
                        String showDialog = showWarningDialog.item(0)
                            .getTextContent();
                        if (!TextUtils.isEmpty(showDialog))
                        {
                          // Stored as raw text; no particular set of values is enforced here.
                          config.setShowWarningDialogState(showDialog);
                        }
                      }
                      
                      NodeList dialingBehaviorList = servicesElement.getElementsByTagName("dialing-behavior");
                      if (dialingBehaviorList != null
                          && dialingBehaviorList.getLength() > 0)
                      {
                        String dialingBehavior = dialingBehaviorList.item(0)
                            .getTextContent();
                        if (!TextUtils.isEmpty(dialingBehavior))
                        {
                          config.setDialingBehavior(dialingBehavior);
                        }
                      }
                    }
                  }
                
                    // Reached whenever emergency-dialing has children, regardless of the
                    // non-phones outcome above.
                    NodeList numbers = servicesElement.getElementsByTagName("numbers");
                    if (numbers != null && numbers.getLength() > 0) {
                        NodeList numbersChilds = numbers.item(0).getChildNodes();
                        if (numbersChilds != null && numbersChilds.getLength() > 0) {

                            for (int i = 0; i < numbersChilds.getLength(); i++) {
                                // Skips text and comment nodes between entries, so only element
                                // children contribute numbers, and each one contributes its whole
                                // text content.
                                if (numbersChilds.item(i) instanceof Element) {
                                    Node emergencyNode = numbersChilds.item(i);

                                    String emergencyText = emergencyNode.getTextContent();
                                    if (!TextUtils.isEmpty(emergencyText)) {
                                        emergencyNumbersArray.add(emergencyText);
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // An empty list leaves the object's existing emergency numbers in place instead of
            // clearing them.
            if (emergencyNumbersArray != null && !emergencyNumbersArray.isEmpty()) {
                config.setEmergencyNumbersArray(emergencyNumbersArray);
            }

            // Analyze transfer-call tag
            final NodeList transferNodeList = callsNodeElement.getElementsByTagName("transfer-call");
            if (transferNodeList != null && transferNodeList.getLength() > 0) {
                final Node tagNode = transferNodeList.item(0);
                if (tagNode != null) {
                    // The attribute map of an Element is never null, so this reads the attribute
                    // directly without the length check used elsewhere.
                    Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
                    if (enableNode != null) {
                        final String enabledString = enableNode.getNodeValue();
                        if (!TextUtils.isEmpty(enabledString)) {
                            config.setTransferEnabled(Boolean.parseBoolean(enabledString));
                        }
                    }

                    Node typeNode = tagNode.getAttributes().getNamedItem("type");
                    if (typeNode != null) {
                        final String typeString = typeNode.getNodeValue();
                        if (!TextUtils.isEmpty(typeString)) {
                            config.setTransferType(typeString);
                        }
                    }
                }
            }

            // Analyze conference element
            final NodeList conferenceNodeList = callsNodeElement.getElementsByTagName("conference");
            if (conferenceNodeList != null && conferenceNodeList.getLength() > 0) {
                final Node confNode = conferenceNodeList.item(0);
                if (confNode.getAttributes() != null && confNode.getAttributes().getLength() > 0) {
                    Node enableNode = confNode.getAttributes().getNamedItem("enabled");
                    if (enableNode != null) {
                        final String e = enableNode.getNodeValue();
                        // Stays false when the attribute is empty, in which case the conference
                        // flag is not written and the service URI is not read.
                        boolean isEnabled = false;
                        if (!TextUtils.isEmpty(e)) {
                            isEnabled = Boolean.parseBoolean(e);
                            config.setConferenceEnabled(isEnabled);
                        }

                        // The service URI is read only when conference is explicitly enabled; a
                        // disabled conference keeps whatever URI the object already had.
                        if (isEnabled) {
                            final Element confElement = (Element) confNode;
                            final NodeList conferenceNodeItemList = confElement.getElementsByTagName("service-uri");
                            if (conferenceNodeItemList != null && conferenceNodeItemList.getLength() > 0) {
                                Node servicesUriNode = conferenceNodeItemList.item(0);
                                if (servicesUriNode != null) {
                                    // Text content is stored as-is, including an empty string when
                                    // the element has no text.
                                    final String serverUri = servicesUriNode.getTextContent();
                                    config.setConferenceServiceUri(serverUri);
                                    Log.d(TAG, "conf serveruri = " + serverUri);
                                }
                            }
                        }
                    }
                }
            }

            // Analyze service-settings tag
            final NodeList serviceSettingsNodeList = servicesElement.getElementsByTagName("service-settings");
            if (serviceSettingsNodeList != null && serviceSettingsNodeList.getLength() > 0) {
                final Node linkNode = serviceSettingsNodeList.item(0);
                // Reads the first service-settings element and only its help-url child, if any.
                final Element linkElement = (Element) linkNode;
                // Analyze help-url tag
                final NodeList helpUriNoteList = linkElement.getElementsByTagName("help-url");
                if (helpUriNoteList != null && helpUriNoteList.getLength() > 0) {
                    final Node helpUriNode = helpUriNoteList.item(0);
                    final String helpUriText = helpUriNode.getTextContent();
                    if (!TextUtils.isEmpty(helpUriText)) {
                        // The help URL goes straight into preferences rather than onto the
                        // configuration object, and empty text leaves the stored URL unchanged.
                        UCSharedPreference.setHelpUrl(helpUriText);
                    }
                }
            }

            // Analyze XSI cache tag
            NodeList nodeList = servicesElement.getElementsByTagName("contacts");
            // Only an xsi element nested somewhere under the first contacts element is used for
            // the cache flag.
            if (nodeList != null && nodeList.getLength() != 0) {
                final Node notes = nodeList.item(0);
                final Element xsiElement = (Element) notes;
                final NodeList xsiNodeList = xsiElement.getElementsByTagName("xsi");
                if (xsiNodeList != null && xsiNodeList.getLength() > 0) {
                    final Node note = xsiNodeList.item(0).getAttributes().getNamedItem("enabled");
                    if (note != null) {
                        final String e = note.getNodeValue();
                        if (!TextUtils.isEmpty(e)) {
                            // An exact, case-sensitive comparison: "TRUE" or "True" disable the
                            // cache here, unlike the parseBoolean reads elsewhere in this class.
                            if (e.equals("true")) {
                                config.setXsiCacheEnabled(true);
                            } else {
                                config.setXsiCacheEnabled(false);
                            }
                        }
                    }
                }
            }
            // Analyze supplementary services tag
            final NodeList supplementaryServicesNodeList = servicesElement.getElementsByTagName("supplementary-services");
            if (supplementaryServicesNodeList != null && supplementaryServicesNodeList.getLength() > 0) {
                final Node supplementaryServicesNode = supplementaryServicesNodeList.item(0);
                if (supplementaryServicesNode != null) {
                    final Node enabledNode = supplementaryServicesNode.getAttributes().getNamedItem("enabled");
                    if (enabledNode != null) {
                        final String supplementaryServicesEnabledString = enabledNode.getNodeValue();
                        if (!TextUtils.isEmpty(supplementaryServicesEnabledString)) {
                            // Only the exact lowercase "true" enables this section; any other
                            // non-empty value hides all the listed services, while an empty or
                            // missing attribute changes nothing at all.
                            if (supplementaryServicesEnabledString.equals("true")) {
                                // analyze broadworks anywhere tag
                                final Element supplementaryServicesElement = (Element) supplementaryServicesNode;
                                final NodeList xsiNodeList = supplementaryServicesElement.getElementsByTagName("xsi");
                                // Without an xsi child inside an enabled section, no supplementary
                                // flag is touched.
                                if (xsiNodeList != null && xsiNodeList.getLength() > 0) {

                                    Node xsiNode = xsiNodeList.item(0);

                                    parseSupplementaryServicesBroadworksAnywhereTag(xsiNode, config);
                                    // BWM tag
                                    parseSupplementaryServicesBroadworksMobilityTag(xsiNode, config);
                                    // The call-type step also writes the outgoing-call default
                                    // into the CallSettings singleton, so parsing has an effect
                                    // outside the returned object.
                                    parseSupplementaryServicesDefaultCallTypeTag(xsiNode, config);
                                    // Duplication prevention defaults to false when its tag is
                                    // missing, while every visibility flag below defaults to true.
                                    config.setPreventDuplicationEnabled(parseTagEnabledAttribute(xsiNode, "prevent-phone-number-duplication", false));
                                    config.setRemoteOfficeShown(parseTagEnabledAttribute(xsiNode, "remote-office", true));
                                    config.setCallForwardingAlwaysShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-always", true));
                                    config.setCallForwardingBusyShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-busy", true));
                                    config.setCallForwardingNotReachableShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-not-reachable", true));
                                    config.setCallForwardingNoAnswerShown(parseTagEnabledAttribute(xsiNode, "call-forwarding-no-answer", true));
                                    config.setCallingLineIdDeliveryBlockingShown(parseTagEnabledAttribute(xsiNode, "calling-line-id-delivery-blocking", true));
                                    config.setDoNotDisturbShown(parseTagEnabledAttribute(xsiNode, "do-not-disturb", true));
                                    config.setSimultaneousRingPersonalShown(parseTagEnabledAttribute(xsiNode, "simultaneous-ring-personal", true));
                                    config.setConnectedLineIdentificationPresentationShown(parseTagEnabledAttribute(xsiNode,
                                            "connected-line-identification-presentation", true));
                                    config.setConnectedLineIdentificationRestrictionShown(parseTagEnabledAttribute(xsiNode,
                                            "connected-line-identification-restriction", true));
                                }
                            } else {
                                // set the default values to false
                                config.setBroadworksAnywhereShown(false);
                                config.setRemoteOfficeShown(false);
                                config.setBroadworksMobilityShown(false);
                                config.setCallForwardingAlwaysShown(false);
                                config.setCallForwardingBusyShown(false);
                                config.setCallForwardingNotReachableShown(false);
                                config.setCallForwardingNoAnswerShown(false);
                                config.setCallingLineIdDeliveryBlockingShown(false);
                                config.setDoNotDisturbShown(false);
                                config.setSimultaneousRingPersonalShown(false);
                                config.setConnectedLineIdentificationPresentationShown(false);
                                // This branch writes false only for the flags listed here;
                                // mobility sub-flags, anywhere sub-flags and default-call-type
                                // flags keep their previous values.
                                config.setConnectedLineIdentificationRestrictionShown(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parse enabled attribute in service tag
     */
    private static boolean parseTagEnabledAttribute(Node xsiNode, String tagName, boolean defaultTagEnabled) {
        // The node must be an Element. The tag is searched among all its descendants, so the first
        // match at any depth is used. For example, enabled="no" gives false, enabled="" or no tag
        // at all gives the default, and enabled="TRUE" gives true.
        final Element element = (Element) xsiNode;
        boolean result = defaultTagEnabled;
        final NodeList tagNodeList = element.getElementsByTagName(tagName);
        if (tagNodeList != null && tagNodeList.getLength() > 0) {
            final Node tagNode = tagNodeList.item(0);
            if (tagNode != null) {
                final Node enableNode = tagNode.getAttributes().getNamedItem("enabled");
                if (enableNode != null) {
                    final String enabledString = enableNode.getNodeValue();
                    if (!TextUtils.isEmpty(enabledString)) {
                        result = Boolean.parseBoolean(enabledString);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Parse value of default tag
     */
    private static String parseTagDefaultValue(Node xsiNode, String tagName) {
        // Returns the element's whole text content, or null when the tag is missing. Callers pass
        // the result to Boolean.parseBoolean, which maps null to false, so a missing tag or text
        // such as " true " with spaces yields false.
        final Element element = (Element) xsiNode;
        String result = null;
        final NodeList tagNodeList = element.getElementsByTagName(tagName);
        if (tagNodeList != null && tagNodeList.getLength() > 0) {
            final Node tagNode = tagNodeList.item(0);
            if (tagNode != null) {
                result = tagNode.getTextContent();
            }
        }

        return result;
    }

    /**
     * Parse Broadworks Mobility tag
     */
    private static void parseSupplementaryServicesBroadworksMobilityTag(Node xsiNode, UCConfiguration configParams) {
        // The lookup is scoped to this mobility element, so sub-tag names shared with the anywhere
        // section cannot match across sections.
        final Element element = (Element) xsiNode;
        final NodeList nodeList = element.getElementsByTagName("broadworks-mobility");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node tagNode = nodeList.item(0);
            if (tagNode != null) {
                // An empty or missing enabled attribute leaves the mobility visibility flag
                // unchanged, while the six sub-flags below are always written, defaulting to true.
                Node currentAttribute = tagNode.getAttributes().getNamedItem("enabled");
                if (currentAttribute != null) {
                    final String value = currentAttribute.getNodeValue();
                    if (!TextUtils.isEmpty(value)) {
                        configParams.setBroadworksMobilityShown(Boolean.parseBoolean(value));
                    }
                }

                configParams.setBroadworksMobilityCallControlShown(parseTagEnabledAttribute(tagNode, "call-control", true));
                configParams.setBroadworksMobilityDiversionInhibitorShown(parseTagEnabledAttribute(tagNode, "diversion-inhibitor", true));
                configParams.setBroadworksMobilityAnswerConfirmationShown(parseTagEnabledAttribute(tagNode, "answer-confirmation", true));
                configParams.setBroadworksMobilityGroupPagingCallsShown(parseTagEnabledAttribute(tagNode, "group-paging-calls", true));
                configParams.setBroadworksMobilityClickToDialCallsShown(parseTagEnabledAttribute(tagNode, "click-to-dial-calls", true));
                configParams.setBroadworksMobilityPhonesToRingShown(parseTagEnabledAttribute(tagNode, "phones-to-ring", true));
            }
        }
    }

    /**
     * Parse Broadworks Anywhere tag
     */
    private static void parseSupplementaryServicesBroadworksAnywhereTag(Node xsiNode, UCConfiguration configParams) {
        // Sets visibility, a mandatory flag, and for three sub-features both a shown flag from the
        // enabled attribute and a default from the element's text.
        final Element element = (Element) xsiNode;
        final NodeList nodeList = element.getElementsByTagName("broadworks-anywhere");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node tagNode = nodeList.item(0);
            if (tagNode != null) {
                Node currentAttribute = tagNode.getAttributes().getNamedItem("enabled");
                if (currentAttribute != null) {
                    final String enabledString = currentAttribute.getNodeValue();
                    if (!TextUtils.isEmpty(enabledString)) {
                        configParams.setBroadworksAnywhereShown(Boolean.parseBoolean(enabledString));
                    }
                }

                currentAttribute = tagNode.getAttributes().getNamedItem("type");
                if (currentAttribute != null) {
                    final String type = currentAttribute.getNodeValue();
                    if (!TextUtils.isEmpty(type)) {
                        // Compared ignoring case, so "Mandatory" counts, and any other non-empty
                        // type clears the mandatory flag.
                        configParams.setBroadworksAnywhereMandatory(type.equalsIgnoreCase("mandatory"));
                    }
                }

                configParams.setBroadworksAnywhereDescriptionShown(parseTagEnabledAttribute(tagNode, "description", true));
                configParams.setBroadworksAnywhereCallControlShown(parseTagEnabledAttribute(tagNode, "call-control", true));
                // The same call-control tag supplies two values: its enabled attribute sets
                // visibility, and its text sets the default, so an element with enabled="true" and
                // text "false" is visible but off by default.
                configParams.setBroadworksAnywhereCallControlDefault(Boolean.parseBoolean(parseTagDefaultValue(tagNode, "call-control")));
                configParams.setBroadworksAnywhereDiversionInhibitorShown(parseTagEnabledAttribute(tagNode, "diversion-inhibitor", true));
                configParams.setBroadworksAnywhereDiversionInhibitorDefault(Boolean.parseBoolean(parseTagDefaultValue(tagNode, "diversion-inhibitor")));
                configParams.setBroadworksAnywhereAnswerConfirmationShown(parseTagEnabledAttribute(tagNode, "answer-confirmation", true));
                configParams.setBroadworksAnywhereAnswerConfirmationDefault(Boolean.parseBoolean(parseTagDefaultValue(tagNode, "answer-confirmation")));
            }
        }
    }

    /**
     * Parse default call type tag
     */
    private static void parseSupplementaryServicesDefaultCallTypeTag(Node xsiNode, UCConfiguration configParams) {
        final Element element = (Element) xsiNode;
        final NodeList nodeList = element.getElementsByTagName("default-call-type");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node tagNode = nodeList.item(0);
            if (tagNode != null) {
                Node currentAttribute = tagNode.getAttributes().getNamedItem("enabled");
                if (currentAttribute != null) {
                    final String value = currentAttribute.getNodeValue();
                    if (!TextUtils.isEmpty(value)) {
                        configParams.setDefaultCallTypeShown(Boolean.parseBoolean(value));
                    }
                }

                currentAttribute = tagNode.getAttributes().getNamedItem("type");
                if (currentAttribute != null) {
                    final String value = currentAttribute.getNodeValue();
                    if (!TextUtils.isEmpty(value)) {
                        // outgoing call option: 0 call-through, 1 call-back, 2 mobile, 3 sip, 4 always ask
                        int result = 4;
                        if (value.equalsIgnoreCase("mobile-call")) {
                            result = 2;
                        } else if (value.equalsIgnoreCase("call-back")) {
                            result = 1;
                        } else if (value.equalsIgnoreCase("sip-call")) {
                            result = 3;
                        } else if (value.equalsIgnoreCase("call-through")) {
                            result = 0;
                        } else if (value.equalsIgnoreCase("always-ask")) {
                            result = 4;
                        }

                        // Written to the CallSettings singleton rather than to the configuration
                        // object, and only when a non-empty type attribute is present.
                        CallSettings callSettings = CallSettings.getInstance(ClientCommonApplication.getInstance());
                        callSettings.setOutgoingCallOptionDefault(result);
                    }
                }

                // These tag names match the type values above but are read as separate child
                // elements; each missing tag leaves its option shown.
                configParams.setMobileShown(parseTagEnabledAttribute(tagNode, "mobile-call", true));
                configParams.setVoipShown(parseTagEnabledAttribute(tagNode, "sip-call", true));
                configParams.setCallBackShown(parseTagEnabledAttribute(tagNode, "call-back", true));
                configParams.setCallThroughShown(parseTagEnabledAttribute(tagNode, "call-through", true));
                configParams.setAlwaysAskShown(parseTagEnabledAttribute(tagNode, "always-ask", true));
            }
        }
    }

    /*
     * Extract Protocol elements
     */
    private static void parseProtocolElements(Element protocolConfigElement, UCConfiguration configParams) {
        // Analyze SIP tag
        NodeList protocolsNodeList = protocolConfigElement.getElementsByTagName("sip");
        // Each sub-parser receives the whole list but uses only its first element. The steps are
        // independent of each other, except that SIP reads its domain before deriving realm and
        // registrar defaults from it.
        if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
            parseSIPElements(protocolsNodeList, configParams);
        }

        // Analyze XDM tag
        protocolsNodeList = protocolConfigElement.getElementsByTagName("xdm");
        if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
            parseXDMElements(protocolsNodeList, configParams);
        }

        // Analyze XMPP tag
        protocolsNodeList = protocolConfigElement.getElementsByTagName("xmpp");
        if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
            parseXMPPElements(protocolsNodeList, configParams);
        }

        // Analyze XSI tag
        protocolsNodeList = protocolConfigElement.getElementsByTagName("xsi");
        if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
            parseXsiElements(protocolsNodeList, configParams);
        }

        // Analyze VOICEMAIL tag
        protocolsNodeList = protocolConfigElement.getElementsByTagName("voice-mail");
        if (protocolsNodeList != null && protocolsNodeList.getLength() > 0) {
            parseVoicemailElements(protocolsNodeList, configParams);
        }
    }

    /*
     * Extract Voicemail elements
     */
    private static void parseVoicemailElements(final NodeList protocolsNodeList, final UCConfiguration configParams) {
        // Analyze center-number tag
        final Element voiceMailElement = (Element) protocolsNodeList.item(0);
        final NodeList nodeList = voiceMailElement.getElementsByTagName("center-number");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node node = nodeList.item(0);
            configParams.setVoicemailCenterNumber(node.getTextContent());
        }
    }

    /*
     * Extract XSI elements
     */
    private static void parseXsiElements(final NodeList protocolsNodeList, final UCConfiguration configParams) {
        // Analyze Root tag
        final Element xsiElement = (Element) protocolsNodeList.item(0);
        // The XSI root text is stored without the trailing-slash normalisation applied to the XDM
        // roots.
        final NodeList nodeList = xsiElement.getElementsByTagName("root");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node node = nodeList.item(0);
            configParams.setXsiRoot(node.getTextContent());
        }
    }

    /*
     * Extract XMPP elements
     */
    private static void parseXMPPElements(final NodeList protocolsNodeList, final UCConfiguration configParams) {
        final Element xmppElement = (Element) protocolsNodeList.item(0);
        NodeList nodeList = xmppElement.getElementsByTagName("credentials");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Element credentialsElement = (Element) nodeList.item(0);
            nodeList = credentialsElement.getElementsByTagName("username");
            if (nodeList != null && nodeList.getLength() > 0) {
                // Username and password are read only from a credentials element under xmpp; with
                // no credentials element, neither is written.
                configParams.setXMPPUserName(nodeList.item(0).getTextContent());
            }

            nodeList = credentialsElement.getElementsByTagName("password");
            if (nodeList != null && nodeList.getLength() > 0) {
                configParams.setXMPPPassword(nodeList.item(0).getTextContent());
            }

        }

        nodeList = xmppElement.getElementsByTagName("service-location");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node serviceLocationNode = nodeList.item(0);
            // The standard XMPP client port is set first, so an empty or missing port attribute
            // keeps it.
            configParams.setXmppRegisterPort(5222);
            // The service-location text becomes the domain, but a domain element read later
            // overrides it.
            configParams.setXmppDomain(serviceLocationNode.getTextContent());

            String port = null;
            final Node note = serviceLocationNode.getAttributes().getNamedItem("port");
            if (note != null) {
                port = note.getNodeValue();
            }

            if (!TextUtils.isEmpty(port)) {
                // A port attribute such as "5223" replaces the default; text such as "abc" throws
                // instead of falling back.
                configParams.setXmppRegisterPort(Integer.parseInt(port));
            }
        } else {
            configParams.setXmppRegisterPort(5222);
        }

        // Runs after service-location so that an explicit domain element wins when both exist.
        nodeList = xmppElement.getElementsByTagName("domain");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node domainNode = nodeList.item(0);
            configParams.setXmppDomain(domainNode.getTextContent());
        }

        nodeList = xmppElement.getElementsByTagName("resource");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node resourceNode = nodeList.item(0);
            configParams.setResource(resourceNode.getTextContent());
        }

        // Defaults to true before reading, so only an explicit non-"true" value disables SSL.
        configParams.setSSLAuthenticationEnabled(true);
        nodeList = xmppElement.getElementsByTagName("ssl");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    configParams.setSSLAuthenticationEnabled(Boolean.parseBoolean(e));
                }

            }

        }

        configParams.setSASLAuthenticationEnabled(true);
        nodeList = xmppElement.getElementsByTagName("sasl");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    configParams.setSASLAuthenticationEnabled(Boolean.parseBoolean(e));
                }

            }

        }

        // Unlike the neighbouring flags, this value comes from element text rather than an enabled
        // attribute.
        configParams.setUseMultipleResources(true);
        nodeList = xmppElement.getElementsByTagName("send-message-to-all-resources");
        if (nodeList != null && nodeList.getLength() > 0) {
            final String value = nodeList.item(0).getTextContent();
            if (!TextUtils.isEmpty(value)) {
                configParams.setUseMultipleResources(Boolean.parseBoolean(value));
            }

        }

        // Both subscribe flags default to false, the opposite of the SSL and SASL defaults.
        configParams.setAutoSubscribeEnabled(false);
        nodeList = xmppElement.getElementsByTagName("auto-subscribe");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    configParams.setAutoSubscribeEnabled(Boolean.parseBoolean(e));
                }

            }

        }

        configParams.setQuerySubscribeEnabled(false);
        nodeList = xmppElement.getElementsByTagName("query-subscribe");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    configParams.setQuerySubscribeEnabled(Boolean.parseBoolean(e));
                }

            }

        }
        
        // Set only when the element has non-empty text; otherwise the object's existing interval
        // and timeout remain.
        nodeList = xmppElement.getElementsByTagName("keep-alive-interval-sec");
        if (nodeList != null && nodeList.getLength() > 0) {
            final String value = nodeList.item(0).getTextContent();
            if (!TextUtils.isEmpty(value)) {
                configParams.setKeepAliveInterval(Integer.parseInt(value));
            }

        }
        
        nodeList = xmppElement.getElementsByTagName("keep-alive-timeout-sec");
        if (nodeList != null && nodeList.getLength() > 0) {
            final String value = nodeList.item(0).getTextContent();
            if (!TextUtils.isEmpty(value)) {
                configParams.setKeepAliveTimeout(Integer.parseInt(value));
            }

        }

        // Runs last, so a non-null generated resource id always replaces the resource element read
        // earlier.
        String xmppResourceId = CommonFunction
                .generateXmppResourceId(ClientCommonApplication.getInstance());
        if (null != xmppResourceId) {
            configParams.setResource(xmppResourceId);
        }
    }

    /*
     * Extract XDM elements
     */
    private static void parseXDMElements(final NodeList protocolNodeList, final UCConfiguration configParams) {
        // Stays true unless an xdmc2 element carries an enabled attribute that parses to false; a
        // missing xdmc2 element keeps all XDM parsing active.
        boolean xdmc2Enabled = true;
        final Element xdmElement = (Element) protocolNodeList.item(0);
        // Analyze xdmc2 tag
        NodeList nodeList = xdmElement.getElementsByTagName("xdmc2");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node xdmc2Node = nodeList.item(0);
            final Node note = xdmc2Node.getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    xdmc2Enabled = Boolean.parseBoolean(e);
                }
                if (xdmc2Enabled) {
                    // Get the recordName
                    final Element recordElement = (Element) xdmc2Node;
                    // The cache-file value is only logged and is not stored on the object.
                    nodeList = recordElement.getElementsByTagName("cache-file");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        final String recordName = nodeList.item(0).getTextContent();
                        Log.v(TAG, "recordName:" + recordName);
                    }
                }

            }

        }
        // When false, every XDM field below is skipped and keeps whatever value the object already
        // had.
        if (xdmc2Enabled) {
            // Get resource from xdm element
            nodeList = xdmElement.getElementsByTagName("rls-uri");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Node rlsUriNode = nodeList.item(0);
                configParams.setRLSUri(rlsUriNode.getTextContent());
            }

            nodeList = xdmElement.getElementsByTagName("xcap-root");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Node xdmRootNode = nodeList.item(0);
                String xdmRoot = xdmRootNode.getTextContent();
                if (!TextUtils.isEmpty(xdmRoot)) {
                    // Normalises the root to end in a slash, so a root such as host/xcap becomes
                    // host/xcap/ while host/xcap/ stays unchanged; empty text is stored as empty.
                    if (!xdmRoot.endsWith("/")) {
                        xdmRoot = xdmRoot + "/";
                    }

                }

                configParams.setXdmRoot(xdmRoot);
            }

            // The nodeList variable is reused for the nested lookups, so each block re-queries the
            // XDM element before descending.
            nodeList = xdmElement.getElementsByTagName("rls-list");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Element rlsListDoc = (Element) nodeList.item(0);
                nodeList = rlsListDoc.getElementsByTagName("doc-root");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setRlsListDocRoot(nodeList.item(0).getTextContent());
                }

                nodeList = rlsListDoc.getElementsByTagName("doc-name");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setRlstListDocName(nodeList.item(0).getTextContent());
                }

            }

            // Each of these children is optional; a missing one leaves the matching resource-list
            // field unchanged.
            nodeList = xdmElement.getElementsByTagName("resource-list");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Element resourceListDoc = (Element) nodeList.item(0);
                nodeList = resourceListDoc.getElementsByTagName("doc-root");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setResouceListDocRoot(nodeList.item(0).getTextContent());
                }

                nodeList = resourceListDoc.getElementsByTagName("doc-name");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setResouceListDocName(nodeList.item(0).getTextContent());
                }

                nodeList = resourceListDoc.getElementsByTagName("friend-list");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setResouceListRosterListName(nodeList.item(0).getTextContent());
                }

                nodeList = resourceListDoc.getElementsByTagName("revoke-list");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setResourceListRevokeListName(nodeList.item(0).getTextContent());
                }

                nodeList = resourceListDoc.getElementsByTagName("block-list");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setResouceListBlockListName(nodeList.item(0).getTextContent());
                }

            }

            nodeList = xdmElement.getElementsByTagName("pres-rules");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Element presRuleDoc = (Element) nodeList.item(0);
                nodeList = presRuleDoc.getElementsByTagName("doc-root");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setPresRulesDocRoot(nodeList.item(0).getTextContent());
                }

                nodeList = presRuleDoc.getElementsByTagName("doc-name");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setPresRulesDocName(nodeList.item(0).getTextContent());
                }

            }

            nodeList = xdmElement.getElementsByTagName("avatar");
            if (nodeList != null && nodeList.getLength() > 0) {
                final Element avatarDoc = (Element) nodeList.item(0);
                nodeList = avatarDoc.getElementsByTagName("doc-root");
                if (nodeList != null && nodeList.getLength() > 0) {
                    // Receives the same trailing-slash normalisation as the XCAP root.
                    String root = nodeList.item(0).getTextContent();
                    if (!TextUtils.isEmpty(root)) {
                        if (!root.endsWith("/")) {
                            root = root + "/";
                        }
                    }

                    configParams.setAvatarDocRoot(root);
                }

                nodeList = avatarDoc.getElementsByTagName("doc-name");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setAvatarDocName(nodeList.item(0).getTextContent());
                }

                nodeList = avatarDoc.getElementsByTagName("xdm-content-type");
                if (nodeList != null && nodeList.getLength() > 0) {
                    configParams.setAvatarDocContentType(nodeList.item(0).getTextContent());
                }

            }
        }
    }


    /*
     * Extract SIP elements
     */
    private static void parseSIPElements(final NodeList protocolNodeList, final UCConfiguration configParams) {
        // Reads domain and registrar, local port, credentials, proxy, location header, DNS
        // discovery, user agent, feature tags, identity and transport from the first sip element,
        // each lookup scoped to its descendants.
        Element sipElement = null;
        NodeList nodeList = null;

        sipElement = (Element) protocolNodeList.item(0);
        // Domain
        nodeList = sipElement.getElementsByTagName("domain");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node domainNode = nodeList.item(0);
            configParams.setDomain(domainNode.getTextContent());
        }

        // registrar
        // set as the same value with domain tag by default
        configParams.setRealm(configParams.getDomain());
        configParams.setRegisterHost(configParams.getDomain());
        // The registrar port is always the default, because the registrar element supplies only a
        // host.
        configParams.setRegisterPort(DEFAULT_SIP_PORT);
        nodeList = sipElement.getElementsByTagName("registrar");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("uri");
            if (note != null) {
                configParams.setRegisterHost(note.getNodeValue());
            }
        }

        // local port
        nodeList = sipElement.getElementsByTagName("preferred-port");
        if (nodeList != null && nodeList.getLength() > 0) {
            // Any parse failure, for example text "5070 " with a trailing space, leaves 5060; the
            // local port is written only when preferred-port exists.
            int localPort = DEFAULT_SIP_PORT; // default value
            try {
                localPort = Integer.parseInt(nodeList.item(0).getTextContent());
            } catch (Exception e) {
                // port still should be default value
            }

            configParams.setLocalPort(localPort);
        }

        // username
        configParams.setSipUserName(getXMLDocPathValue(sipElement, new String[] { "credentials", "username" }));

        // password
        configParams.setSipPassword(getXMLDocPathValue(sipElement, new String[] { "credentials", "password" }));

        // number
        configParams.setPhoneNumber(getXMLDocPathValue(sipElement, new String[] { "credentials", "phone-number" }));

        // outbound-proxy
        configParams.setProxyPort(DEFAULT_SIP_PORT);
        nodeList = sipElement.getElementsByTagName("proxy");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node proxyNode = nodeList.item(0);
            Node note = proxyNode.getAttributes().getNamedItem("address");
            if (note != null) {
                configParams.setProxyHost(note.getNodeValue());
            }

            note = proxyNode.getAttributes().getNamedItem("port");
            if (note != null) {
                final String portString = note.getNodeValue();
                if (!TextUtils.isEmpty(portString)) {
                    final int port = Integer.parseInt(portString);
                    configParams.setProxyPort(port);
                }

            }

        }

        NodeList paniNodeList = sipElement.getElementsByTagName("pani-header-location");
        if (paniNodeList != null && paniNodeList.getLength() > 0) {
            final Node enabledNode = paniNodeList.item(0).getAttributes().getNamedItem("enabled");

            // With the enabled attribute present but empty, the header is explicitly disabled;
            // with no attribute, the flag is not written.
            if (enabledNode != null) {
                boolean enabled = false;
                String e = enabledNode.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    enabled = Boolean.parseBoolean(e);
                }
                configParams.setPaniEnabled(enabled);

                if (enabled) {
                    Element paniElement = (Element) paniNodeList.item(0);
                    nodeList = paniElement.getElementsByTagName("gps-location-update");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        String gpsUpdateTime = nodeList.item(0).getTextContent();
                        // A value such as "30000" is stored as given, while "abc" is logged and
                        // replaced by the 120000 default.
                        long gpsTime = DEFAULT_GPS_TIME;
                        if (!TextUtils.isEmpty(gpsUpdateTime)) {
                            try {
                                gpsTime = Long.parseLong(gpsUpdateTime);
                            } catch (Exception ex) {
                                Log.e(TAG, "", ex);
                                // use DEFAULT_GPS_TIME
                            }
                        }

                        configParams.setGpsLocationUpdateInterval(gpsTime);
                    }

                }
            }
        }

        boolean dnsEnabled = false;
        NodeList proxyDiscoveryNodeList = sipElement.getElementsByTagName("proxy-discovery");
        if (proxyDiscoveryNodeList != null && proxyDiscoveryNodeList.getLength() > 0) {
            Node note = proxyDiscoveryNodeList.item(0).getAttributes().getNamedItem("enabled");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    dnsEnabled = Boolean.parseBoolean(e);
                }
                // Only with discovery enabled is the record name read; domain-override is only
                // logged and never stored.
                if (dnsEnabled) {
                    // Get the recordName
                    final Element recordElement = (Element) proxyDiscoveryNodeList.item(0);
                    nodeList = recordElement.getElementsByTagName("record-name");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        final String recordName = nodeList.item(0).getTextContent();
                        Log.v(TAG, "recordName:" + recordName);
                        configParams.setRecordName(recordName);
                    }

                    // Get the domain
                    nodeList = recordElement.getElementsByTagName("domain-override");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        final String domain = nodeList.item(0).getTextContent();
                        Log.v(TAG, "domain-override" + domain);
                    }

                }
                // Written whenever the enabled attribute exists, so an empty attribute stores
                // false.
                configParams.setDnsEnabled(dnsEnabled);
            }

        }

        nodeList = sipElement.getElementsByTagName("user-agent");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node userAgentNode = nodeList.item(0);
            configParams.setSipUserAgent(userAgentNode.getTextContent());
        }

        String qValue = null;
        nodeList = sipElement.getElementsByTagName("q-value");
        if (nodeList != null && nodeList.getLength() > 0) {
            // Saved here and appended only when feature-tags has child nodes; without feature tags
            // the q-value is ignored.
            qValue = nodeList.item(0).getTextContent();
        }

        nodeList = sipElement.getElementsByTagName("feature-tags");
        if (nodeList != null && nodeList.getLength() > 0) {
            nodeList = nodeList.item(0).getChildNodes();
            if (nodeList != null && nodeList.getLength() > 0) {
                Node node = null;
                String name = null;
                String value = null;
                StringBuilder sbTags = new StringBuilder();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    node = nodeList.item(i);
                    name = node.getNodeName();
                    value = node.getTextContent();
                    // DOM names text and comment nodes "#text" and "#comment", so this skips them
                    // and processes only element children.
                    if ((name.length() > 0 && name.charAt(0) == '#') || value == null) {
                        continue;
                    }

                    if (name.equals("voice")) {
                        // The voice and imageshare children are not added to the tag string; their
                        // text is reduced to a single parameter value instead.
                        configParams.setIcsiRef(getParamValue(value, "+g.3gpp.icsi-ref", "\""));
                    } else if (name.equals("imageshare")) {
                        configParams.setIariRef(getParamValue(value, "+g.3gpp.iari-ref", "\""));
                    } else {
                        // Tags are joined with semicolons: children with text "x" and "y" plus a
                        // q-value of "0.5" produce "x;y;q=0.5", and a q-value already written as
                        // "q=0.5" is not prefixed again.
                        if (sbTags.length() > 0) {
                            sbTags.append(';');
                        }

                        sbTags.append(value);
                    }

                }

                if (qValue != null) {
                    if (sbTags.length() > 0) {
                        sbTags.append(';');
                    }

                    if (!qValue.startsWith("q=")) {
                        sbTags.append("q=");
                    }

                    sbTags.append(qValue);
                }

                // Tags are stored only when something was collected, so an empty result leaves the
                // object's existing tags.
                if (sbTags.length() > 0) {
                    configParams.setTags(sbTags.toString());
                }

            }

        }

        // Analyze use-alternative-identities element
        nodeList = sipElement.getElementsByTagName("use-alternative-idendities");
        if (nodeList != null && nodeList.getLength() > 0) {
            final Node note = nodeList.item(0).getAttributes().getNamedItem("enabled");
            // Defaults to true when the attribute exists but is empty; with no attribute at all,
            // the flag is not written.
            boolean enabled = true;
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    enabled = Boolean.parseBoolean(e);
                }

                configParams.setRcsTelUri(enabled);
            }

        }

        // Analyze transports element
        NodeList transportNodeList = sipElement.getElementsByTagName("transports");
        if (transportNodeList != null && transportNodeList.getLength() > 0) {
            final Node note = transportNodeList.item(0).getAttributes().getNamedItem("type");
            if (note != null) {
                final String e = note.getNodeValue();
                if (!TextUtils.isEmpty(e)) {
                    // Only the exact lowercase values "udp" and "tcp" are accepted; anything else,
                    // such as "TLS", leaves the connect type unchanged.
                    if (e.equals("udp")) {
                        configParams.setConnectType("udp");
                    } else if (e.equals("tcp")) {
                        configParams.setConnectType("tcp");
                    }

                }

            }

        }
    }

    // Get a node from a Document element with the given search path

    private static Node getXMLDocPathNode(final Element element, final String[] path) {
        // The path needs at least one entry. Each step takes the first descendant with that name
        // rather than a direct child; for example {"credentials", "username"} finds the first
        // credentials element, then the first username anywhere inside it. A missing intermediate
        // returns null.
        Element tempElement = element;
        NodeList nodeList = null;
        Node node = null;

        if (path.length > 1) {
            for (int i = 0; i < path.length - 1; i++) {
                nodeList = tempElement.getElementsByTagName(path[i]);
                if (nodeList != null && nodeList.getLength() > 0) {
                    tempElement = (Element) nodeList.item(0);
                } else {
                    return null;
                }
            }
        }

        nodeList = tempElement.getElementsByTagName(path[path.length - 1]);
        if (nodeList != null && nodeList.getLength() > 0) {
            node = nodeList.item(0);
        }
        return node;
    }

    // Get a value from a Document element with the given search path
    private static String getXMLDocPathValue(final Element element, final String[] path) {
        // Returns null when the path does not resolve, otherwise the node's full text content,
        // which may be empty.
        String result = null;
        final Node node = getXMLDocPathNode(element, path);
        if (node != null) {
            result = node.getTextContent();
        }

        return result;
    }

    // get value of param-url-params
    private static String getParamValue(final String content, final String paramName, final String splitChar) {
        // Assumes the parameter starts the content. With "+g.3gpp.icsi-ref" (16 characters)
        // present, the start is 16 + 1 for the equals sign + 1 for the quote = 18, so the content
        // +g.3gpp.icsi-ref="v" yields v. When the parameter is absent, only the first character is
        // dropped, so "v" yields v. splitChar must be non-null for the end check, and content
        // shorter than the start index makes substring throw.
        String temp = null;
        int pos;
        int startIndex;
        if (content == null) {
            temp = null;
        } else {
            pos = content.indexOf(paramName);
            startIndex = 0;
            if (pos >= 0) {
                startIndex = paramName.length() + 1;
                if (splitChar != null) {
                    startIndex = startIndex + splitChar.length();
                }

            } else {
                if (splitChar != null) {
                    startIndex = startIndex + splitChar.length();
                }

            }

            // A trailing split character is removed only when the content ends with it; otherwise
            // everything from the start index onward is returned.
            if (content.endsWith(splitChar)) {
                temp = content.substring(startIndex, content.length() - splitChar.length());
            } else {
                temp = content.substring(startIndex);
            }

        }

        return temp;
    }

    private static ArrayList<String> extractCodecs(UCConfiguration config, Node videoNode) {
        ArrayList<String> videoCodecsArray = null;
        // hasChildNodes counts whitespace text, so a node holding only whitespace passes this
        // check and then returns null from the no-codec path below.
        if (videoNode == null || !videoNode.hasChildNodes()) {
            return null;
        } else {
            final Element videoElement = (Element) videoNode;
            // Codec elements are collected at any depth below the node, in document order, using
            // their name attribute.
            final NodeList configCodecsList = videoElement.getElementsByTagName("codec");
            if (configCodecsList != null && configCodecsList.getLength() != 0) {
                videoCodecsArray = new ArrayList<String>();
                for (int i = 0; i < configCodecsList.getLength(); i++) {
                    Node node = configCodecsList.item(i);
                    Node note = node.getAttributes().getNamedItem("name");
                    if (note != null) {
                        final String emergencyText = note.getNodeValue();
                        if (!TextUtils.isEmpty(emergencyText)) {
                            // skip AMR and G.72x codecs
                            if (!emergencyText.contains("G72") && !emergencyText.contains("AMR")) {
                                videoCodecsArray.add(emergencyText);
                            }
                        }
                    }
                }
            }

            // May be an empty list when codec elements exist but all were filtered out or had no
            // name, which callers treat differently from null.
            return videoCodecsArray;
        }
    }
}
