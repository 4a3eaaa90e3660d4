-- Calls every function of plugin.bubadu.ironsource.adquality as a game would, and prints every
-- event that reaches Lua. Where the plug-in answers later, the event that answers a call starts
-- the next.
local adquality = require "plugin.bubadu.ironsource.adquality"
local events = require "events"

-- The init listener, and the listener of the runtime event "AdQualityEvent".
local on_event, run = events.chain("adquality")

Runtime:addEventListener("AdQualityEvent", on_event)

adquality.SetDebugMode(true)
print("init without app key returned", adquality.init{})
print("is_initialized", adquality.is_initialized())

run{
  {"init", function() print("init with a bad app key returned", adquality.init{app_key = "bad key!"}) end},
  {"init", function()
    print("is_initialized", adquality.is_initialized())
    print("init returned", adquality.init{app_key = "exampleAppKey1", user_id = "player-1", test_mode = true,
      log_level = "debug", gdpr_consent = true, listener = on_event})
    print("is_initialized", adquality.is_initialized())
  end},
  {false, function()
    print("second init returned", adquality.init{app_key = "exampleAppKey1"})
    print("is_initialized", adquality.is_initialized())
  end},
}
