-- What the example scripts share: printing an event that reached Lua, and running a plug-in's
-- calls one after the other.
local events = {}

local function dump(value, indent)
  if type(value) ~= "table" then return tostring(value) end
  local keys = {}
  for k in pairs(value) do keys[#keys + 1] = k end
  table.sort(keys, function(a, b) return tostring(a) < tostring(b) end)
  local lines = {}
  for _, k in ipairs(keys) do
    lines[#lines + 1] = indent .. "  " .. tostring(k) .. " = " .. dump(value[k], indent .. "  ")
  end
  return "{\n" .. table.concat(lines, "\n") .. "\n" .. indent .. "}"
end

-- Prints an event, with its nested tables, keys sorted.
function events.show(source, event)
  print(source .. " " .. dump(event, ""))
end

-- Returns the listener for the plug-in's events, which prints each one, and run(steps). Each step
-- is {action, call}: run makes the first call, and an event with the step's action makes the next
-- (at once, when the action is false).
function events.chain(name)
  local steps = {}
  local waiting_for = nil

  local function next_step()
    local step = table.remove(steps, 1)
    if step then
      waiting_for = step[1]
      step[2]()
      if not waiting_for then next_step() end
    else
      print(name .. " example: done")
    end
  end

  local function on_event(event)
    events.show("event", event)
    if event.action == waiting_for then
      waiting_for = nil
      next_step()
    end
  end

  local function run(list)
    steps = list
    next_step()
  end

  return on_event, run
end

return events
