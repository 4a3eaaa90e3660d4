-- Calls every function of plugin.bubadu.ironsource.adquality as a game would, and prints every
-- event that reaches Lua. Where the plug-in answers later, the event that answers a call starts
-- the next.
local adquality = require "plugin.bubadu.ironsource.adquality"
local show = require "show"

local steps = {}

local function next_step()
  local step = table.remove(steps, 1)
  if step then step() else print("adquality example: done") end
end

-- The init listener, and the listener of the runtime event "AdQualityEvent".
local function on_event(event)
  show("event", event)
  print("is_initialized", adquality.is_initialized())
  next_step()
end

Runtime:addEventListener("AdQualityEvent", on_event)

adquality.SetDebugMode(true)
print("init without app key returned", adquality.init{})
print("is_initialized", adquality.is_initialized())

steps = {
  function()
    print("init returned", adquality.init{app_key = "exampleAppKey1", user_id = "player-1", test_mode = true,
      log_level = "debug", gdpr_consent = true, listener = on_event})
    print("is_initialized", adquality.is_initialized())
  end,
  function()
    print("second init returned", adquality.init{app_key = "exampleAppKey1"})
    next_step()
  end,
}

print("init with a bad app key returned", adquality.init{app_key = "bad key!"})
