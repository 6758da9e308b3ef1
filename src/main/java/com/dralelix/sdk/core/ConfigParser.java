/*
 * Turns configuration JSON strings into SDK objects. parseProperties and applyObjectInfo each
 * parse the root object, require parseStatusCode to return 200, and require a serial number equal
 * to the target unit's or object's id before filling anything. parseProperties walks
 * objectProperties through parseProperty. parseProperty reads the read and write configs with
 * parsePropertyInfo and an optional channel. parsePropertyInfo evaluates any conversionFormulas
 * through evaluateFormulas, which builds Formula objects with parseFormula and parseOperand and
 * hands them to FormulaResolver. Most failures are logged and become a null, a false or a skipped
 * entry.
 */
package com.dralelix.sdk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dralelix.sdk.util.SdkLog;
import com.dralelix.sdk.util.JsonHelper;

class ConfigParser
{
  /**
   * Builds one Formula, or returns null when operator or resultKey is missing or invalid; the two
   * operands are parsed but not required.
   */
  static Formula parseFormula(JSONObject jsonFormula)
  {
    // The check compares exact classes, so an instance of a JSONObject subclass is rejected here
    // just like a wrong type.
    if (jsonFormula.getClass() != JSONObject.class)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "getFormulaV1FromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
      return null;
    }

    int operator;
    try
    {
      operator = jsonFormula.getInt("operator");
    } catch (JSONException e)
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: No 'operator' field found inside conversion formula, skipping conversion formula ");
      return null;
    }

    // operator must be an ordinal of Formula.Operator: 0 maps to SUM and 11 to REVERSE_BITS, while
    // 12 is rejected because there are twelve operators.
    if (operator < 0 || operator >= Formula.Operator.values().length)
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: Unknown 'operator' value found inside conversion formula, skipping conversion formula ");
      return null;
    }

    String resultKey = JsonHelper.getString(jsonFormula, "resultKey");
    // An empty resultKey is treated the same as a missing one.
    if (resultKey == null || resultKey.equals(""))
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: No (or empty) 'resultKey' field found inside conversion formula, skipping conversion formula ");

      return null;
    }

    // A missing or invalid operand comes back as null, and the formula is still built with that
    // side null.
    Operand firstOperand = parseOperand(jsonFormula, "firstOperand");
    Operand secondOperand = parseOperand(jsonFormula, "secondOperand");

    return new Formula(firstOperand, secondOperand, operator, resultKey);
  }

  /**
   * Reads the object under operandStr as a type and a value, and returns null if that object is
   * absent, if type is missing or bad, or if value is null or empty.
   */
  static Operand parseOperand(JSONObject jsonFormula, String operandStr)
  {
    if (jsonFormula.getClass() != JSONObject.class)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "getFormulaV1OperandFromFormulaV1JSON: wrong input parameter received (not a JSONObject), returning null..");
      return null;
    }

    JSONObject firstOpJson;
    try
    {
      firstOpJson = jsonFormula.getJSONObject(operandStr);
    } catch (JSONException e)
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: No '" + operandStr + "' field found inside conversion formula, skipping operand.. ");
      return null;
    }

    int type = -1;
    try
    {
      type = firstOpJson.getInt("type");
    } catch (JSONException e)
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: No 'type' field found inside '" + operandStr
              + "' of conversion formula, skipping operand.. ");
      return null;
    }

    // Only 0 (variable) and 1 (number) pass, since OperandType has two constants; the constructor
    // of Operand indexes values() with this ordinal, so the range check must come first.
    if (type < 0 || type >= Formula.OperandType.values().length)
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: Unknown 'type' value found inside '" + operandStr
              + "' of conversion formula, skipping operand.. ");
      return null;
    }

    // value stays a string for both operand types; no numeric parsing happens here.
    String value = JsonHelper.getString(firstOpJson, "value");
    if (value == null || value.equals(""))
    {
      SdkLog.error("ConfigJSONParsingU",
          "Error analizing JSON: No (or empty) 'value' field found inside '" + operandStr
              + "' of conversion formula, skipping operand.. ");
      return null;
    }

    return new Operand(type, value);
  }

  /**
   * Returns null when parseFormulas rejects the input, an empty string when no formula survived
   * parsing, and otherwise the result of FormulaResolver.evaluateResult over the parsed list.
   */
  static String evaluateFormulas(JSONArray conversionFormulas)
  {
    List<Formula> formulas = parseFormulas(conversionFormulas);
    if (formulas == null)
      return null;
    if (formulas.size() <= 0)
      return "";
    return new FormulaResolver(formulas).evaluateResult();
  }

  /**
   * Collects the array's formulas in order and skips entries that parseFormula returns null for;
   * an empty array gives an empty list rather than null.
   */
  static List<Formula> parseFormulas(JSONArray conversionFormulas)
  {
    if (conversionFormulas.getClass() != JSONArray.class)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "getFormulasV1ArrayFromConversionFormulasJSON: wrong input parameter received (not a JSONArray), returning null..");
      return null;
    }

    List<Formula> formulas = new ArrayList<Formula>();

    for (int i = 0; i < conversionFormulas.length(); ++i)
    {
      try
      {
        // get the actual formula
        JSONObject currJSONFormula = (JSONObject) conversionFormulas.get(i);
        Formula formula = parseFormula(currJSONFormula);
        if (formula != null)
        {
          formulas.add(formula);
        }
      } catch (JSONException e)
      {
        // A JSONException while reading an element stops the loop, but the formulas gathered so
        // far are still returned.
        break;
      }
    }

    return formulas;
  }

  /**
   * Reads the object named configType, for example propertyReadConf, from the property;
   * identifier, payloadLen and dataType must all be integers, or the whole info is discarded with
   * null.
   */
  static PropertyInfo parsePropertyInfo(JSONObject property, String configType)
  {
    int identifier;
    int payloadLen;
    int dataType;
    if (property.getClass() != JSONObject.class)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "getConfigurationFromPropertyJSON: wrong input parameter received (not a JSONObject), returning null..");

      return null;
    }

    try
    {
      // If configType is absent this throws, and the outer catch returns null, so a property can
      // lack its read or write config.
      JSONObject currConfig = property.getJSONObject(configType);

      try
      {
        identifier = currConfig.getInt("identifier");
      } catch (JSONException e)
      {
        SdkLog.warning("ConfigJSONParsingU",
            "Error analizing JSON: No 'identifier' field found inside property, discarding '" + configType + "'.. ");

        return null;
      }

      try
      {
        payloadLen = currConfig.getInt("payloadLen");
      } catch (JSONException e)
      {
        SdkLog.warning("ConfigJSONParsingU",
            "Error analizing JSON: No 'paylodLen' field found inside property, discarding '" + configType + "'.. ");

        return null;
      }

      try
      {
        dataType = currConfig.getInt("dataType");
      } catch (JSONException e)
      {
        SdkLog.warning("ConfigJSONParsingU",
            "Error analizing JSON: No 'dataType' field found inside property, discarding '" + configType + "'.. ");

        return null;
      }

      // propertyVisibility is optional and is stored as the label.
      String propertyVisibility = JsonHelper.getOptString(currConfig, "propertyVisibility");
      PropertyInfo wi = new PropertyInfo(identifier, payloadLen, dataType);

      wi.setLabel(propertyVisibility);
      JSONArray conversionFormulas = JsonHelper.getArray(currConfig, "conversionFormulas");
      // The name is set only when evaluation yields a non-empty string, so a null result (rejected
      // input) or an empty one (nothing parsed) leaves the name unset.
      if (conversionFormulas != null)
      {
        String formula = evaluateFormulas(conversionFormulas);
        if (formula != null && !formula.equalsIgnoreCase(""))
          wi.setName(formula);
      }

      return wi;
    } catch (JSONException e)
    {
      SdkLog.error("ConfigJSONParsingU", "No '" + configType + "' element, skipping it..");
      return null;
    }
  }

  /**
   * Requires a non-empty propertyName, and everything else is optional, so a property with only a
   * name still comes back.
   */
  static DraleLixProperty parseProperty(JSONObject property, DeviceUnit u)
  {
    if (property.getClass() != JSONObject.class)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "getDraleLixPropertyFromJSON: wrong input parameter received (not a JSONObject), returning null..");
      return null;
    }

    // Get property name
    String propertyName = JsonHelper.getString(property, "propertyName");
    if (propertyName == null || propertyName.equals(""))
    {
      SdkLog.warning("ConfigJSONParsingU", "http://youtu.be/zSAJ0l4OBHM");
      SdkLog.warning("ConfigJSONParsingU",
          "Analizing JSON: Property with no name (or == null) found into json, discarding it..");
      return null;
    }

    DraleLixProperty dqp = new DraleLixProperty(u, propertyName);
    // Get unit for unit measurement (if present)
    dqp.unitOfMeasure = JsonHelper.getOptString(property, "propertyUm");

    // Get read info
    PropertyInfo readInfo = parsePropertyInfo(property, "propertyReadConf");
    PropertyInfo writeInfo = parsePropertyInfo(property, "propertyWriteConf");

    // A read or write config that fails to parse is simply not set, so callers may see a property
    // with neither.
    if (readInfo != null)
      dqp.setReadInfo(readInfo);
    if (writeInfo != null)
      dqp.setWriteInfo(writeInfo);

    JSONObject channelNode = null;
    try
    {
      // A missing channel only logs the exception message; it does not discard the property.
      channelNode = property.getJSONObject("channel");
    } catch (JSONException e)
    {
      SdkLog.warning("ConfigJSONParsingU", e.getMessage());
    }

    if (channelNode != null)
    {
      dqp.setChannel(PropertyChannel.parse(channelNode));
    }
    return dqp;
  }

  /**
   * Returns -1 when the string is not a JSON object, 200 when there is no statusCode field, and -2
   * when statusCode is not an integer; otherwise it returns the parsed value, for example 404 for
   * "404". parseProperties and applyObjectInfo treat any value other than 200 as failure.
   */
  static int parseStatusCode(String configuration)
  {
    JSONObject rootJSONObj = null;
    try
    {
      rootJSONObj = new JSONObject(configuration);
    } catch (JSONException e)
    {
      SdkLog.warning("ConfigJSONParsingU", "Error Creating JSON erro object from configuration.");
      return -1;
    }
    // A missing statusCode counts as success, so a plain configuration without that field passes.
    String statuscode = JsonHelper.getString(rootJSONObj, "statusCode");
    if (statuscode == null)
    {
      return 200;
    }
    int statuscodeInt = -2;
    try
    {
      // Codes such as 201 pass through unchanged and are rejected by the callers, which accept
      // only exactly 200.
      statuscodeInt = Integer.parseInt(statuscode);
    } catch (NumberFormatException nfe)
    {
      Log.wtf("ConfigJSONParsingU", "Server returned a non-integer statusCode!");
      return -2;
    }
    String error = JsonHelper.getString(rootJSONObj, "error");
    String message = JsonHelper.getString(rootJSONObj, "message");

    String errorMsg = statuscode + " - " + ((error == null) ? "<no info>" : error) + " ("
        + ((message == null) ? "<no detailed info>" : message) + ")";

    if (statuscode.charAt(0) != '2')
    {
    }

    return statuscodeInt;
  }

  /**
   * Returns null when the configuration is not JSON, when its status is not 200, when serialNumber
   * is missing, empty or different from u.unitId, or when objectProperties is absent; otherwise it
   * returns a list that can be empty.
   */
  static List<DraleLixProperty> parseProperties(DeviceUnit u, String configuration)
  {
    JSONObject rootJSONObj = null;
    try
    {
      rootJSONObj = new JSONObject(configuration);
    } catch (JSONException e)
    {
      SdkLog.warning("ConfigJSONParsingU", "Error Creating JSON object from configuration.");
      return null;
    }

    // parseStatusCode parses the same string again on its own, and because it runs before the
    // serial checks, an error response is rejected even when it has no serial.
    int statuscodeInt = parseStatusCode(configuration);
    if (statuscodeInt != 200)
      return null;

    String serialNumber = JsonHelper.getString(rootJSONObj, "serialNumber");

    if (serialNumber == null)
    {
      SdkLog.warning("ConfigJSONParsingU", "Serial number is null, cannot create a configuration object.");
      return null;
    }

    if (serialNumber.equals(""))
    {
      SdkLog.warning("ConfigJSONParsingU", "Serial number is empty, cannot create a configuration object.");
      return null;
    }

    // The match is an exact, case-sensitive String.equals against u.unitId.
    if (!serialNumber.equals(u.unitId))
    {
      SdkLog.critical("ConfigJSONParsingU",
          "Wait Wait Wait: The unit for which this configuration was requested (" + u.unitId
              + ") has a different serial number than the one specified in the configuration itself (" + serialNumber
              + ")!");
      return null;
    }

    // Begin parsing!!
    // Get properties
    List<DraleLixProperty> propObjList = new ArrayList<DraleLixProperty>();

    // Only a missing array returns null; a present but empty array gives an empty list.
    JSONArray properties = JsonHelper.getArray(rootJSONObj, "objectProperties");
    // If No properties found into json response
    if (properties == null)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "Configuration without properties received for serial '" + serialNumber + "'");
      return null;
    }

    // Otherwise, for each property into json response
    for (int i = 0; i < properties.length(); ++i)
    {
      // Get property
      JSONObject property;
      try
      {
        // An element that cannot be read is skipped silently, and the loop goes on.
        property = (JSONObject) properties.get(i);
      } catch (JSONException e)
      {
        // skip and go on
        continue;
      }
      // Only elements whose class is exactly JSONObject reach parseProperty; others are dropped
      // without a log.
      if (property.getClass() == JSONObject.class)
      {
        // Get a property to add to output
        DraleLixProperty dqp = parseProperty(property, u);
        // Properties that parseProperty rejects are left out, and the rest keep their array order.
        if (dqp != null)
          propObjList.add(dqp);
      }
    }

    return propObjList;
  }

  // returns false in case of failure
  static boolean applyObjectInfo(DQObject dqo, String objectConfig)
  {
    // Fills dqo from an object configuration. It fails under the same conditions as
    // parseProperties, except that the serial is compared with dqo.getId(). Once those checks pass
    // it returns true, even when location or picture cannot be read.
    JSONObject rootObjectConfig = null;
    try
    {
      rootObjectConfig = new JSONObject(objectConfig);
    } catch (JSONException e)
    {
      SdkLog.warning("ConfigJSONParsingU", "Error Creating JSON object from configuration.");
      return false;
    }

    int statuscodeInt = parseStatusCode(objectConfig);
    if (statuscodeInt != 200)
      return false;

    String serialNumber = JsonHelper.getString(rootObjectConfig, "serialNumber");

    if (serialNumber == null)
    {
      SdkLog.warning("ConfigJSONParsingU", "Serial number is null, cannot create a configuration object.");
      return false;
    }

    if (serialNumber.equals(""))
    {
      SdkLog.warning("ConfigJSONParsingU", "Serial number is empty, cannot create a configuration object.");
      return false;
    }

    // The comparison is an exact String.equals against dqo.getId().
    if (!serialNumber.equals(dqo.getId()))
    {
      SdkLog.critical("ConfigJSONParsingU",
          "Wait Wait Wait: The object for which the info was requested (" + serialNumber
              + ") has a different serial number than the one specified in the configuration itself (" + dqo.getId()
              + ")!");
      return false;
    }

    // Name and visibility are set to whatever JsonHelper.getString returns, null included, without
    // further checks.
    dqo.setName(JsonHelper.getString(rootObjectConfig, "objectName"));
    dqo.setVisibility(JsonHelper.getString(rootObjectConfig, "visibility"));

    try
    {
      // A missing location object throws a JSONException, which is caught below, so longitude and
      // latitude are left unset.
      JSONArray coordinates = JsonHelper.getArray(rootObjectConfig.getJSONObject("location"), "coordinates");
      // coordinates are read as longitude first, then latitude
      if (coordinates != null && coordinates.length() == 2)
      {
        // For example, coordinates ["12.5", "41.9"] set longitude 12.5 and latitude 41.9, and an
        // array of any other length is ignored. If only the second value fails to parse, longitude
        // is already set.
        dqo.setLongitude(Double.parseDouble(coordinates.getString(0)));
        dqo.setLatitude(Double.parseDouble(coordinates.getString(1)));
      }
    } catch (JSONException e)
    {
      SdkLog.warning("ConfigJSONParsingU", "Error getting location JSON object from configuration.");
    } catch (NumberFormatException nfe)
    {
      SdkLog.warning("ConfigJSONParsingU", "Error getting latitude or longitude to a double value");
    }

    JSONObject pic = null;
    // Every Exception is caught here, so a missing picture or a non-integer w or h only skips
    // setPicture.
    try
    {
      pic = rootObjectConfig.getJSONObject("picture");

      String picId = JsonHelper.getString(pic, "pictureId");
      // pictureId and backgroundColor may be null and are passed on as they are.
      String backgroundColor = JsonHelper.getString(pic, "backgroundColor");

      String width = JsonHelper.getString(pic, "w");
      String height = JsonHelper.getString(pic, "h");

      // missing w or h become -1
      int widthInt = -1;
      int heightInt = -1;
      // For example, w "320" with no h gives widthInt 320 and heightInt -1.
      widthInt = width != null ? Integer.parseInt(width) : -1;
      heightInt = height != null ? Integer.parseInt(height) : -1;

      PictureUrl picObj = new PictureUrl(picId, backgroundColor, widthInt, heightInt);

      dqo.setPicture(picObj);

    } catch (Exception e)
    {
      SdkLog.warning("ConfigJSONParsingU",
          "Error getting picture JSON object from configuration: " + e.getMessage());
    }

    // createdBy is set whether or not location and picture succeeded.
    dqo.setCreatedBy(JsonHelper.getString(rootObjectConfig, "createdBy"));

    return true;
  }

}
