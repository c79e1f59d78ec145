<?xml version="1.0" encoding="UTF-8"?>
<?name Bokningsgrupper med boenden?>
<?description Bokningarna i varje bokningsgrupp?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Bokningsgrupper</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Lodgings/Lodging[@bookingGroupId]"/>
			<xsl:with-param name="sort" select="'groupName'"/>
			<xsl:with-param name="cols" select="'groupName daySpan forLodging ^Club/name ^Team/name name count persons'"/>
			<xsl:with-param name="widths" select="'3 2 2 3 3 3 1 1'"/>
			<xsl:with-param name="heads">Grupp|Period|Boende|Klubb|Lag|Alternativ|Antal|Personer</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
