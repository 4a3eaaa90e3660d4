-- Calls every function of plugin.bubadu.sfbx as a game would, and prints every event that
-- reaches Lua. Where the plug-in answers later, the event that answers a call starts the next.
local sfbx = require "plugin.bubadu.sfbx"
local events = require "events"

-- The init listener, and the listener of the runtime event "cmp_event".
local on_event, run = events.chain("sfbx")

Runtime:addEventListener("cmp_event", on_event)

sfbx.set_debug_mode(true)
print("consent_given before init", sfbx.consent_given())
print("is_subject_to_gdpr before init", sfbx.is_subject_to_gdpr())
sfbx.display_consent()
sfbx.clear_consent()
sfbx.set_forced_mode(false)
sfbx.set_fullscreen_mode(true)

local app_key = "example-app-key"

run{
  {"init", function() print("init without app key returned", sfbx.init{app_key = "", listener = on_event}) end},
  {"init", function() print("init returned", sfbx.init{app_key = app_key, forced = true, fullscreen = true, listener = on_event}) end},
  {"present_notice", function()
    print("is_subject_to_gdpr", sfbx.is_subject_to_gdpr())
    print("consent_given", sfbx.consent_given())
    sfbx.display_consent()
  end},
  {"check_update", function()
    print("consent_given", sfbx.consent_given())
    sfbx.display_consent()
  end},
  {"present_notice", function() sfbx.display_consent(true) end},
  {"present_notice", function()
    sfbx.clear_consent()
    print("consent_given after clear_consent", sfbx.consent_given())
    sfbx.display_consent()
  end},
  {"init", function() print("second init returned", sfbx.init{app_key = app_key}) end},
}
