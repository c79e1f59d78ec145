<?xml version="1.0" encoding="UTF-8"?>
<?name Ankomst per lag?>
<?description Lagens ankomst och avresa?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Ankomst och avresa per lag</xsl:variable>
	<xsl:variable name="landscape" select="true()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/TeamArrivals/TeamArrival"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name arrivalDate arrivalTime arrivalMethod arrivalNotes departureDate departureTime departureMethod departureNotes'"/>
			<xsl:with-param name="widths" select="'3 3 2 1 2 3 2 1 2 3'"/>
			<xsl:with-param name="heads">Klubb|Lag|Ankomst|Tid|Färdsätt|Anteckning|Avresa|Tid|Färdsätt|Anteckning</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
