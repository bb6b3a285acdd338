package ca.elsatro.versoloapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QueryBuilder {

    /**
     * Throws JSONException when the where clause names a {$variable} that variableList does not
     * contain.
     */
    @Throws(JSONException::class)
    fun buildQuery(thisQuery:JSONObject, activeFMID:String, variableList:JSONObject): String {
        // Return a string that respresent the full query.

        //RECORD TABLE QUERY
        // Create a simple query on record based on the from fiel of the thisquery argument.
        // Also apply all filters in where statement.

        var from:String = thisQuery.optString("from")
        // Starts as a blank so the final concatenation stays well spaced when no where filter is
        // given.
        var where:String =" "

        // Prefixed with AND because it is appended after the fixed recordtype and notDeleted
        // conditions.
        if(thisQuery.has("where")) where = " AND " + thisQuery.optString("where")
        System.out.println("where : " + where)

        // Replace each {$name} variable in the where clause with its value from variableList
        while(where.contains("{\$")){

            // get variable hashtag pattern and name
            var keyCharPosition = where.indexOf("{\$")
            // One past the closing brace. For "{$id}" starting at index 5, this gives 10, and the
            // name is the characters from 7 to 9, "id".
            var endKeyCharPosition = where.indexOf("}",keyCharPosition)+1
            var thisVariable = where.subSequence(keyCharPosition,endKeyCharPosition).toString()
            var variableNameClean = where.subSequence(keyCharPosition+2,endKeyCharPosition-1).toString()
            System.out.println("variableNameClean : "+keyCharPosition+" "+endKeyCharPosition+" "+variableNameClean)

            // get value from variable
            System.out.println("variableList : "+variableList)
            // Single quotes in the value are doubled before it is spliced into the SQL text.
            var variableValue = escapeSqlLiteral(variableList.getString(variableNameClean))
            System.out.println("variableValue : "+variableValue)

            // replace variable with value in where clause
            where=where.replaceRange(keyCharPosition,endKeyCharPosition,variableValue)

            System.out.println("where after replace : "+where)


        }

        // SPECIAL BUILT IN VAR : Handle the case of the activeFMID global variable
        if(where.contains("{activeFMID}")) where=where.replace("{activeFMID}",escapeSqlLiteral(activeFMID))


        // ORDERBY
        var orderby=""
        if(thisQuery.has("orderby")) orderby = "ORDER BY "+thisQuery.optString("orderby")


        // SELECT fields
        var qY_selectString:String = ""
        // LEFT JOIN clauses on RecordMeta, one per select field
        var qY_fromString:String = ""

        // A missing or non-array "select" makes this cast throw.
        var selectFields:JSONArray = thisQuery.optJSONArray("select") as JSONArray
        var selectFieldslen = selectFields.length()
        // for each select field, JOIN with its RecordMeta row
        if (selectFieldslen > 0){
            var i = 0
            var RecordMetaTableColumn:String
            while(i < selectFieldslen) {
                var thisSelectField:String = selectFields.getString(i)

                RecordMetaTableColumn = getRecordMetaFieldType(from,thisSelectField)
                qY_selectString += ", "+thisSelectField+"."+RecordMetaTableColumn+" AS "+thisSelectField+" "
                // Each field gets its own RecordMeta alias, so several metakeys can join to one
                // Record row. LEFT JOIN keeps records that lack a key and gives NULL for that
                // column.
                qY_fromString += " LEFT JOIN RecordMeta AS "+thisSelectField+" ON Record.FMID = "+thisSelectField+".FMID "+"AND '"+escapeSqlLiteral(thisSelectField)+"' = "+thisSelectField+".metakey "
                i += 1
            }
        }

        // Join RecordLink only when the where clause refers to it
        val qY_linkJoinString:String = " LEFT JOIN RecordLink ON Record.FMID = RecordLink.childFMID "

        // WHERE

        var qY_whereString:String = " WHERE recordtype = "+"'"+escapeSqlLiteral(from)+"' AND Record.notDeleted = 1 "

        // RecordLink is joined only when the filter mentions RecordLink.parentFMID. DISTINCT
        // collapses the duplicate FMIDs that this join can produce.
        val qY:String = "SELECT DISTINCT Record.FMID "+qY_selectString+" FROM Record "+qY_fromString+" "+(if(where.contains("RecordLink.parentFMID")) qY_linkJoinString else "")+qY_whereString+ where+" "+ orderby+" "

        System.out.print(qY)
        return qY
    }

    fun getRecordMetaFieldType(recordtype:String, recordMeta:String):String{

        // Every meta field is currently read from the value_text column
        return "value_text"
    }

    /**
     * Doubles single quotes, so it's becomes it''s, and the value can sit inside a quoted SQL
     * literal.
     */
    private fun escapeSqlLiteral(value: String): String {
        return value.replace("'", "''")
    }

}
