/*
 * Keeps named lists of masking rules in a static map. When the class is initialised, it registers
 * one masking function under "m" and "mask" in the shared template registry, where the '*'
 * placeholder flag looks it up as "m".
 */
package com.rentavo.m1vela.csv;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageTemplateMasker 
{
	static ConcurrentHashMap<String, ArrayList<MaskingRule>> mapRules = new ConcurrentHashMap<String, ArrayList<MaskingRule>>();
	static
	{
         MaskingFunction mask = new MaskingFunction();
         MessageTemplate.mapFunctions.put("m", mask);
         MessageTemplate.mapFunctions.put("mask", mask);
 	};
 	
	/**
	 * A new rule replaces every earlier rule with the same matchTest and goes to the end of the
	 * list; the whole live rule map is returned.
	 */
	static public Map addRule(String ruleName, String matchTest, String matchReplace, String replaceWith)
	{
		ArrayList <MaskingRule>Rule = (ArrayList)mapRules.get(ruleName);
		if(Rule==null)
		{
			Rule = new ArrayList<MaskingRule>();
			mapRules.put(ruleName, Rule);
		}
		
		MaskingRule rule = new MaskingRule(matchTest, matchReplace, replaceWith);
		
		for(int i=0;i<Rule.size();i++)
		{
			if(Rule.get(i).matchTest.equals(matchTest)) {
				Rule.remove(i);
				i--;
			}
		}
		
		Rule.add(rule);
		
		return mapRules;

	}

	/**
	 * Returns the live list for the name, or null if no rule was added under it.
	 */
	static public ArrayList getRule(String ruleName)
	{
		ArrayList <MaskingRule>Rule = (ArrayList)mapRules.get(ruleName);
		return Rule;
	}

	static public ArrayList clearRule(String ruleName)
	{
		ArrayList <MaskingRule>Rule = (ArrayList)mapRules.remove(ruleName);
		return Rule;
	}

}
