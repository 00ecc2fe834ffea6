/*
 * Turns a setup-command JSON string into a typed command. It reads the commandType field, looks up
 * the class registered for that type, and lets Gson deserialize the whole string into that class.
 */
package app.keys;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class SetupCommandParser {
  private static final String COMMAND_TYPE_KEY = "commandType";
  private static final Map<SetupCommandType, Class<? extends SetupCommand>> commandClasses;

  static {
    commandClasses = new HashMap();
    commandClasses.put(SetupCommandType.PERSONALIZE, Personalize.class);
    commandClasses.put(SetupCommandType.CDM, RunCdmSession.class);
    commandClasses.put(SetupCommandType.POLL, PollForMoreData.class);
    commandClasses.put(SetupCommandType.AKE, AkeCommand.class);
  }

  /**
   * A type with no registered class throws IllegalArgumentException. A missing or unknown
   * commandType fails earlier, in parseCommandType.
   */
  public static SetupCommand parse(String setupCommandJson) {
    SetupCommandType commandType = parseCommandType(setupCommandJson);
    Class<? extends SetupCommand> clazz;
    if ((clazz = commandClasses.get(commandType)) != null)
      return new Gson().fromJson(setupCommandJson, clazz);
    throw new IllegalArgumentException(
        "Command type not mapped to a setup command class: " + commandType);
  }

  /**
   * The JSON is parsed twice: once here for the type, then again by Gson in parse. The commandType
   * value must match an enum constant name exactly, including case.
   */
  private static SetupCommandType parseCommandType(String setupCommandJson) {
    JsonObject root = new JsonParser().parse(setupCommandJson).getAsJsonObject();
    return SetupCommandType
        .valueOf(root.get(COMMAND_TYPE_KEY).getAsString());
  }
}
