<?xml version="1.0" encoding="UTF-8"?>
<?name Bokningar?>
<?description Lagens bokningar av boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Bokningar</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Lodgings/Lodging"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name name type daySpan count persons bookedDate'"/>
			<xsl:with-param name="widths" select="'3 3 3 2 2 1 1 2'"/>
			<xsl:with-param name="heads">Klubb|Lag|Boende|Typ|Period|Antal|Personer|Bokad</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
