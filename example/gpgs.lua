-- Calls every function of plugin.bubadu.gpgs as a game would, and prints every event that
-- reaches Lua. Where the plug-in answers later, the event that answers a call starts the next.
local gpgs = require "plugin.bubadu.gpgs"
local events = require "events"

-- The listener of the calls that take one, and of the runtime event "gpgs_event".
local on_event, run = events.chain("gpgs")

Runtime:addEventListener("gpgs_event", on_event)

gpgs.SetDebugMode(true)

gpgs.parse_params{
  f_silent = false, t_silent = true,
  f_silent_string = "false", t_silent_string = "true",
  f_silent_int = 0, t_silent_int = 1,
  function_param = function(event) events.show("function_param", event) end
}

local leaderboard = "leaderboard_high_score"

run{
  {"request", function() gpgs.leaderboards_show{} end},
  {"init", function() print("init returned", gpgs.init{show_unavailable_dialog = true}) end},
  {"sign_in", function() gpgs.sign_in{} end},
  {"sign_in", function()
    print("is_connected", gpgs.is_connected())
    gpgs.silent_sign_in{}
  end},
  {"leaderboards", function() gpgs.leaderboards_submit{leaderboard_id = leaderboard, score = 1234, listener = on_event} end},
  {"leaderboards", function() gpgs.leaderboards_show{leaderboard_id = leaderboard} end},
  {"leaderboards", function() gpgs.leaderboards_show{} end},
  {"achievements", function() gpgs.achievements_increment{achievement_id = "achievement_star_collector", steps = 2, listener = on_event} end},
  {"achievements", function() gpgs.achievements_increment{achievement_id = "achievement_star_collector", steps = 2, immediate = true, listener = on_event} end},
  {"achievements", function() gpgs.achievements_unlock{achievement_id = "achievement_first_win", listener = on_event} end},
  {"achievements", function() gpgs.achievements_unlock{achievement_id = "achievement_secret_room", immediate = true, listener = on_event} end},
  {"achievements", function() gpgs.achievements_load{reload = true, listener = on_event} end},
  {"achievements", function() gpgs.achievements_show{} end},
  {"snapshots", function() gpgs.snapshots_save{filename = "slot1", create = true, contents = "level=3", description = "Level 3", listener = on_event} end},
  {"snapshots", function() gpgs.snapshots_open{filename = "slot1", listener = on_event} end},
  {"snapshots", function() gpgs.snapshots_open{filename = "slot2", listener = on_event} end},
  {"snapshots", function() gpgs.snapshots_show{title = "Saved games", allow_add = true, allow_delete = true, limit = 3} end},
  {"sign_out", function() gpgs.sign_out{} end},
  {"sign_in", function()
    print("is_connected", gpgs.is_connected())
    gpgs.sign_in{silent = true}
  end},
  {"sign_out", function() gpgs.sign_out{full_signout = true} end},
  {"sign_in", function() gpgs.silent_sign_in{} end},
}
