<?xml version="1.0" encoding="UTF-8"?>
<?name Bokade tillval?>
<?description Lagens tillval till boendet?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Tillval</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Lodgings/Lodging/Extras/Extra"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name ^Lodging/name name bookings'"/>
			<xsl:with-param name="widths" select="'3 3 3 3 1'"/>
			<xsl:with-param name="heads">Klubb|Lag|Boende|Tillval|Antal</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
