/*
 * Masks a variable's value with the rule list stored under its name in
 * MessageTemplateMasker.mapRules. Only the first rule that matches the whole value is applied.
 */
package com.rentavo.m1vela.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class MaskingFunction implements MessageTemplate.VarFunction
{	
	@Override
	public String exec(String varName, String[] funcParams, String baseValue) throws IOException {
		ArrayList<MaskingRule> rules = MessageTemplateMasker.mapRules.get(varName);
		
		// A variable with no rules, like one where no rule matches, keeps its value unchanged.
		if(rules == null) return baseValue;
		
		Iterator<MaskingRule> itr = rules.iterator();
		
		while(itr.hasNext())
		{
			MaskingRule rule = itr.next();
			if(rule.matches(baseValue))
			{
				return rule.mask(baseValue);
			}
		}
		
		return baseValue;
	}
}
