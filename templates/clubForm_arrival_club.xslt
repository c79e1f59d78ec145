<?xml version="1.0" encoding="UTF-8"?>
<?name Ankomst per klubb?>
<?description Klubbarnas ankomst och avresa i en tabell?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Ankomst per klubb</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs"/>
			<xsl:with-param name="cols" select="'name teamPersons Arrival/formattedTime Arrival/method Departure/formattedTime Departure/method'"/>
			<xsl:with-param name="widths" select="'4 1 2 2 2 2'"/>
			<xsl:with-param name="heads">Klubb|Personer|Ankomst|Färdsätt|Avresa|Färdsätt</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
