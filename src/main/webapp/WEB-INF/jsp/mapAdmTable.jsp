<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<display:table id="group" name="usersList" requestURI="MapsAdmin.do" partialList="true" size="iMaxPageSize"
               pagesize="${iPageSize}" sort="external" decorator="com.talrarex.util.TableDecoratorWrapper">
    <display:column property="userName" title="User" sortable="true"/>
    <display:column property="firstName" title="First name" sortable="true"/>
    <display:column property="lastName" title="Last name" sortable="true"/>
    <display:column property="groupsName" title="Groups"/>
    <display:column property="positionsName" title="Positions"/>
    <display:column property="positionsSymbol" title="Position symbols"/>
    <display:column property="rolesName" title="Roles"/>
    <display:column property="organizationalUnitsName" title="Units"/>
    <display:column property="organizationalUnitsSymbol" title="Unit symbols"/>
</display:table>
